// Stand-in for the chat SDK's HTTP client type (not served by any registry); the vendored
// HttpClientBuilder only names it.
package com.salesforce.android.service.common.http;

public interface HttpClient {
}

// Stand-in for the chat SDK's URL type (not served by any registry); the vendored builders only name it.
package com.salesforce.android.service.common.http;

public interface HttpUrl {
}

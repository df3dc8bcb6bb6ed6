// Stand-in for the chat SDK's HTTP request type (not served by any registry): wraps an okhttp request.
package com.salesforce.android.service.common.http;

import okhttp3.Request;

public final class HttpRequest {
    private final Request request;

    HttpRequest(Request request) {
        this.request = request;
    }

    public Request toOkHttpRequest() {
        return request;
    }
}

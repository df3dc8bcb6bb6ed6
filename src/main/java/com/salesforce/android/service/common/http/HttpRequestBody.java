package com.salesforce.android.service.common.http;

import java.io.IOException;

import okhttp3.RequestBody;

public interface HttpRequestBody {
    HttpMediaType contentType();

    /**
     * @return -1 if unknown otherwise the number of bytes to be sent
     */
    long contentLength() throws IOException;

    void setOnProgressListener(OnProgressListener onProgressListener);

    interface OnProgressListener {
        void onProgress(long current, long total);
    }

    /**
     * Bridges to OkHttp's RequestBody so this body can be passed to OkHttp calls.
     */
    RequestBody toOkHttpRequestBody();
}

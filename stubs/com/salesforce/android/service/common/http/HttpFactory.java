// Stand-in for the chat SDK's request factory (the SDK is not served by any registry); written from
// its callers here. The vendored HttpRequestBuilder is answered by okhttp's Request.Builder.
package com.salesforce.android.service.common.http;

import java.lang.reflect.Proxy;

import okhttp3.Request;

public final class HttpFactory {
    private HttpFactory() {
    }

    /**
     * Each builder call runs the okhttp builder method of the same name and types; build() wraps the request.
     */
    public static HttpRequestBuilder request() {
        final Request.Builder builder = new Request.Builder();
        return (HttpRequestBuilder) Proxy.newProxyInstance(HttpRequestBuilder.class.getClassLoader(),
                new Class<?>[]{HttpRequestBuilder.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) return method.invoke(builder, args);
                    Object out = Request.Builder.class.getMethod(method.getName(), method.getParameterTypes()).invoke(builder, args);
                    return method.getName().equals("build") ? new HttpRequest((Request) out) : proxy;
                });
    }
}

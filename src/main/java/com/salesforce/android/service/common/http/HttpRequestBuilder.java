package com.salesforce.android.service.common.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URL;

import okhttp3.CacheControl;
import okhttp3.Headers;
import okhttp3.RequestBody;

/**
 * Overloads accept either this library's types or OkHttp's own, so callers can mix both.
 */
public interface HttpRequestBuilder {
    /**
     * Sets the URL target of this request.
     *
     * @throws IllegalArgumentException if {@code url} is not a valid HTTP or HTTPS URL.
     */
    HttpRequestBuilder url(@NonNull String url);

    /**
     * Sets the URL target of this request.
     *
     */
    HttpRequestBuilder url(@NonNull HttpUrl url);

    /**
     * Overload for java.net.URL; siblings take a String, this library's HttpUrl or OkHttp's
     * HttpUrl.
     */
    HttpRequestBuilder url(@NonNull URL url);

    HttpRequestBuilder url(@NonNull okhttp3.HttpUrl url);

    /**
     * Sets the header named {@code name} to {@code value}. If this request already has any headers
     * with that name, they are all replaced.
     */
    HttpRequestBuilder header(@NonNull String name, @NonNull String value);

    /**
     * Adds a header with {@code name} and {@code value}. Prefer this method for multiply-valued
     * headers like "Cookie".
     *
     * <p>Note that for some headers including {@code Content-Length} and {@code Content-Encoding},
     * OkHttp may replace {@code value} with a header derived from the request body.
     */
    HttpRequestBuilder addHeader(@NonNull String name, @NonNull String value);

    HttpRequestBuilder removeHeader(@NonNull String name);

    /**
     * Removes all headers on this builder and adds {@code headers}.
     */
    HttpRequestBuilder headers(@NonNull Headers headers);

    /**
     * Attaches {@code tag} to the request. It can be used later to cancel the request. If the tag
     * is unspecified or null, the request is canceled by using the request itself
     * as the tag.
     */
    HttpRequestBuilder tag(Object tag);

    /**
     * GET and HEAD take no body.
     */
    HttpRequestBuilder get();

    HttpRequestBuilder head();

    HttpRequestBuilder post(@NonNull HttpRequestBody body);

    HttpRequestBuilder post(@NonNull RequestBody body);

    /**
     * The body may be null for a DELETE that carries no content.
     */
    HttpRequestBuilder delete(@Nullable HttpRequestBody body);

    HttpRequestBuilder delete(@Nullable RequestBody body);

    HttpRequestBuilder delete();

    HttpRequestBuilder put(@NonNull HttpRequestBody body);

    HttpRequestBuilder put(@NonNull RequestBody body);

    HttpRequestBuilder patch(@NonNull HttpRequestBody body);

    HttpRequestBuilder patch(@NonNull RequestBody body);

    /**
     * General form for any method name; the body is nullable for methods that send none.
     */
    HttpRequestBuilder method(@NonNull String method, @Nullable HttpRequestBody body);

    HttpRequestBuilder method(@NonNull String method, @Nullable RequestBody body);

    /**
     * Sets this request's {@code Cache-Control} header, replacing any cache control headers already
     * present. If {@code cacheControl} doesn't define any directives, this clears this request's
     * cache-control headers.
     */

    HttpRequestBuilder cacheControl(CacheControl cacheControl);

    /**
     * Produces the request from the URL, method, headers and tag set on this builder.
     */
    HttpRequest build();
}

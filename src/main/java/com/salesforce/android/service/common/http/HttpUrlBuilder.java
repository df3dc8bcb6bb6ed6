/*
 * Declares a fluent builder for HttpUrl values: each setter returns an HttpUrlBuilder, so calls
 * chain until build() produces the result. Many URL parts come as a plain and an encoded variant
 * with the same argument types, and path segments can be appended, replaced or removed by index.
 * Every String parameter is marked @NonNull, so callers must pass a value rather than null.
 */
package com.salesforce.android.service.common.http;

import androidx.annotation.NonNull;

import java.util.List;

public interface HttpUrlBuilder {
    HttpUrlBuilder scheme(@NonNull String scheme);

    HttpUrlBuilder username(@NonNull String username);

    HttpUrlBuilder encodedUsername(@NonNull String encodedUsername);

    HttpUrlBuilder password(@NonNull String password);

    HttpUrlBuilder encodedPassword(@NonNull String encodedPassword);

    HttpUrlBuilder host(@NonNull String host);

    HttpUrlBuilder port(int port);

    HttpUrlBuilder addPathSegment(@NonNull String pathSegment);

    HttpUrlBuilder addPathSegments(@NonNull String pathSegments);

    HttpUrlBuilder addEncodedPathSegment(@NonNull String encodedPathSegment);

    HttpUrlBuilder addEncodedPathSegments(@NonNull String encodedPathSegments);

    /**
     * This overload takes a List, so several segments can be appended in one call.
     */
    HttpUrlBuilder addEncodedPathSegments(@NonNull List<String> encodedPathSegments);

    HttpUrlBuilder setPathSegment(int index, @NonNull String pathSegment);

    HttpUrlBuilder setEncodedPathSegment(int index, @NonNull String encodedPathSegment);

    HttpUrlBuilder removePathSegment(int index);

    HttpUrlBuilder encodedPath(@NonNull String encodedPath);

    HttpUrlBuilder query(@NonNull String query);

    HttpUrlBuilder encodedQuery(@NonNull String encodedQuery);

    HttpUrlBuilder addQueryParameter(@NonNull  String name, @NonNull String value);

    HttpUrlBuilder addEncodedQueryParameter(@NonNull String name, @NonNull String value);

    HttpUrlBuilder setQueryParameter(@NonNull  String name, @NonNull String value);

    HttpUrlBuilder setEncodedQueryParameter(@NonNull String name, @NonNull String value);

    HttpUrlBuilder removeAllQueryParameters(@NonNull String name);

    HttpUrlBuilder removeAllEncodedQueryParameters(@NonNull String name);

    HttpUrlBuilder fragment(@NonNull String fragment);

    HttpUrlBuilder encodedFragment(@NonNull String encodedFragment);

    /**
     * Takes a whole URL string and returns the builder, so further parts can still be set before
     * build().
     */
    HttpUrlBuilder parse(@NonNull String url);

    /**
     * Ends the chain; it is the only method here that returns an HttpUrl instead of the builder.
     */
    HttpUrl build();
}

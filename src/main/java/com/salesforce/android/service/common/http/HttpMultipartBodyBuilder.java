package com.salesforce.android.service.common.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import okhttp3.Headers;

public interface HttpMultipartBodyBuilder {
    /**
     * Sets the multipart subtype, such as multipart/form-data; OkHttp rejects a type whose main
     * type is not "multipart".
     */
    HttpMultipartBodyBuilder setType(@NonNull HttpMediaType type);

    HttpMultipartBodyBuilder addPart(@Nullable HttpRequestBody body);

    /**
     * Adds a part to the body.
     *
     * @param headers Extra headers to add to the part. May be {@code null}, in which case no extra
     * headers are added. Must not contain {@code Content-Type} or {@code Content-Length}
     * headers as those are added automatically.
     */
    HttpMultipartBodyBuilder addPart(@Nullable Headers headers, @NonNull HttpRequestBody body);

    /** Adds a form data part to the body. */
    HttpMultipartBodyBuilder addFormDataPart(@NonNull String name, @NonNull String value);

    /**
     * Adds a form data part to the body.
     *
     * @param filename Used in the {@code Content-Disposition} header as the {@code filename}
     * parameter. May be {@code null}, in which case no parameter is added.
     */
    HttpMultipartBodyBuilder addFormDataPart(
            @NonNull String name, @Nullable String filename, @NonNull HttpRequestBody body);

    /**
     * Builds the request body; OkHttp refuses to build a multipart body that has no parts.
     */
    HttpRequestBody build();
}

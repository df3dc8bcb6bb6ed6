package com.salesforce.android.service.common.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.Charset;

import okhttp3.MediaType;

/**
 * Parsed media type, e.g. "text/plain; charset=utf-8" gives type "text", subtype "plain" and
 * charset UTF-8.
 */
public interface HttpMediaType {
    @NonNull
    String type();

    @NonNull
    String subtype();

    /** Returns the parameter {@code charset}, or null if not specified. */
    @Nullable
    Charset charset();

    /**
     * Returns the charset specified with the parameter {@code charset}, or {@code defaultValue} if
     * either no charset is specified, or if the specified charset is illegal.
     */
    @NonNull
    Charset charset(@NonNull Charset defaultValue);

    MediaType toOkHttpMediaType();
}

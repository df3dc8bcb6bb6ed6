package com.mivilin.rescuesdk.internal.streaming.media;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Binding annotation for the executor used for the media library.
 */
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface MediaExecutor {
}

/*
 * A Guice binding annotation, kept at runtime so the injector can match bindings qualified with
 * it.
 */
package com.mivilin.rescuesdk.internal.streaming;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface StreamingSessionExecutor {

}

/*
 * Guice binding annotation that marks the injected set of supported RcOption values used by
 * OptionHandlerImpl.
 */
package com.mivilin.rescuesdk.internal.streaming.comm;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface RcOptions {
}

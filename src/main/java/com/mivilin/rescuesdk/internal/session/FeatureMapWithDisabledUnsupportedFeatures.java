/*
 * Guice binding annotation, retained at runtime, that qualifies an injection point so it receives
 * a distinct binding of its type.
 */
package com.mivilin.rescuesdk.internal.session;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface FeatureMapWithDisabledUnsupportedFeatures {
}

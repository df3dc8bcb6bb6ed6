/*
 * Source-only field annotation holding a class reference; the compiler discards it, so nothing can
 * read it at runtime.
 */
package com.salesforce.android.service.common.analytics.internal;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.SOURCE)
public @interface AnalyticsData {
    Class<?> value();
}

package com.salesforce.android.service.common.analytics.internal;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.SOURCE)
public @interface AnalyticsEvent {

    /**
     * Defaults to an empty array, so the annotation may be written with no arguments; like
     * AnalyticsData, it is kept only in source.
     */
    String[] value() default {};
}

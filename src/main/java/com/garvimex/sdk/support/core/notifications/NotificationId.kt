package com.garvimex.sdk.support.core.notifications

/**
 * Marks a function that provides a notification id.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.FUNCTION)
annotation class NotificationId

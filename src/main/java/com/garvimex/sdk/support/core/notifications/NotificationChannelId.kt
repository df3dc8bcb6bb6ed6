package com.garvimex.sdk.support.core.notifications

/**
 * Marks a function or parameter that provides a notification channel id.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER)
annotation class NotificationChannelId

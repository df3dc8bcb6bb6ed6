// Stand-in for the chat SDK's notification channel type (not served by any registry); the vendored
// NotificationManager only names it.
package com.salesforce.android.service.common.utilities.internal.android.notification;

public class NotificationChannel {
}

/*
 * Opens a notification through the activity with a Direct details context. When firstTimeOnly is
 * false, every notification passed in is opened. When it is true, only those the data set reports
 * as unopened are opened.
 */
package com.evvaren.instructionmanualapp

import com.evvaren.instructionmanualapp.dataset.NotificationDataSet
import com.evvaren.instructionmanualapp.model.NotificationReader
import com.evvaren.instructionmanualapp.model.ProductDetailsContext

internal class OpenNotificationHandler(
    private val firstTimeOnly: Boolean,
    private val dataSet: NotificationDataSet,
    private val activity: TopActivity
) : (NotificationReader) -> Unit {
    override fun invoke(notification: NotificationReader) {
        if (!firstTimeOnly || dataSet.isNotificationUnopened(notification)) {
            activity.openNotification(notification, ProductDetailsContext.Direct)
        }
    }
}

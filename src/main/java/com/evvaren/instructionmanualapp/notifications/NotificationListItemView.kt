/*
 * Binds one NotificationReader to a row inflated from notifications_view. The layout is inflated
 * once in init, and setNotification can then be called on the row any number of times. Each call
 * fills the thumbnail, caption, date and unread mark, and it takes the read state from
 * NotificationDataSet.
 */
package com.evvaren.instructionmanualapp.notifications

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.evvaren.instructionmanualapp.CacheManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.TorisetsuApplication
import com.evvaren.instructionmanualapp.common.RoundedImageView
import com.evvaren.instructionmanualapp.dataset.NotificationDataSet
import com.evvaren.instructionmanualapp.model.NotificationReader

class NotificationListItemView(context: Context) : LinearLayout(context) {
    init {
        LayoutInflater.from(context).inflate(R.layout.notifications_view, this)
    }

    /**
     * Every text and the unread mark are assigned on each call. A null publishedAt sets the date
     * text to null.
     */
    fun setNotification(notification: NotificationReader) {
        // The read state is looked up before binding. True hides the unread mark with INVISIBLE,
        // which keeps its space, and false shows it.
        val read = NotificationDataSet.dataSet().read(notification)

        // Image
        findViewById<RoundedImageView>(R.id.thumbImageView).apply {
            // The no-image bitmap is decoded from the application's resources on every bind. It is
            // passed to CacheManager.loadImage as the default image for notification.imageUrl.
            BitmapFactory.decodeResource(TorisetsuApplication.getInstance().resources, R.drawable.common_noimage).also { defaultImage ->
                CacheManager.loadImage(this, notification.imageUrl, defaultImage, null)
            }
        }
        // Message
        findViewById<TextView>(R.id.captionLabel).text = notification.message
        // setFallbackLineSpacing exists only from API 28. Turning it off stops fallback fonts from
        // widening the caption's line spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            findViewById<TextView>(R.id.captionLabel).setFallbackLineSpacing(false)
        }
        // Date
        findViewById<TextView>(R.id.dateTimeLabel).text = notification.publishedAt?.toDateTimeWithWeekString()
        // Unread
        findViewById<View>(R.id.unreadMarkView).visibility = if (read) View.INVISIBLE else View.VISIBLE
    }
}

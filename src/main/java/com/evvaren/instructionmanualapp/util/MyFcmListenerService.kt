/*
 * Turns incoming Firebase messages into one system notification and stores refreshed push tokens
 * in the settings. A data payload with a "message" key is parsed as JSON for title, body, ticker
 * and priority. Otherwise the message's notification block supplies title and body, with priority
 * fixed to high. Every post and cancel uses the same NOTIFICATION_ID, so each new message replaces
 * the previous notification, and a message that leaves the body null clears it.
 */
package com.evvaren.instructionmanualapp.util

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.media.RingtoneManager
import android.os.Build
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.TopActivity
import com.evvaren.instructionmanualapp.dataset.SettingData
import org.json.JSONException

class MyFcmListenerService : FirebaseMessagingService() {

    companion object {
        /**
         * Serves as both the notification id and the PendingIntent request code, so a new post
         * replaces the old notification and FLAG_CANCEL_CURRENT replaces the old intent.
         */
        private const val NOTIFICATION_ID = 20000
    }

    /**
     * Called when message is received.
     *
     * @param message the received message.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        message.getFrom()
        val data = message.getData()
        var title: String? = getString(R.string.app_name)
        var alert: String? = null
        var ticker: String? = null
        var priority: String? = null
        // A missing notification_id gives -1, and a non-numeric value makes toLong throw before
        // anything is shown.
        val notificationId = data["notification_id"]?.toLong() ?: -1L

        // A "message" key takes precedence over a notification block, and messages with neither
        // are ignored.
        val isCall = data.containsKey("message")
        if (isCall || null != message.getNotification()) {
            if (isCall) {
                try {
                    // If parsing throws before the body is read, alert stays null, which leads to
                    // the cancel branch below.
                    val json = SafeJSONObject(data.get("message") ?: "{}")
                    title = json.getStringOrNull("header") ?: getString(R.string.app_name)
                    alert = json.getStringOrBlank("body")
                    try {
                        ticker = json.getStringOrNull("ticker") ?: alert
                        // The "level" value wins over "priority", and only the exact value "high"
                        // later adds sound.
                        priority = json.getStringOrNull("level") ?: json.getStringOrBlank("priority")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            } else if (null != message.getNotification()) {
                title = message.getNotification()!!.getTitle()
                alert = message.getNotification()!!.getBody()
                ticker = alert
                priority = "high"
            }

            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            if (alert != null) {
                val intent = TopActivity.newIntentForNotification(baseContext, notificationId)
                // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
                val pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)


                //Build the notification
                val notificationBuilder = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Notification.Builder(this@MyFcmListenerService)
                } else {
                    Notification.Builder(this@MyFcmListenerService, resources.getString(R.string.fcm_channel_id))
                }
                notificationBuilder.setSmallIcon(R.drawable.notification_icon)
                        .setWhen(0)
                        .setContentTitle(title)
                        .setContentText(alert)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                if ("high" == priority) {
                    notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                }
                // Before Jelly Bean, only this branch sets the ticker. Newer versions set high
                // priority instead, and Lollipop and later also make the notification visible on
                // the lock screen.
                val notification = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    notificationBuilder.setTicker(ticker).notification
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        notificationBuilder.setPriority(Notification.PRIORITY_HIGH)
                    } else {
                        notificationBuilder.setPriority(Notification.PRIORITY_HIGH).setVisibility(Notification.VISIBILITY_PUBLIC)
                    }
                    notificationBuilder.build()
                }
                notificationManager.notify(NOTIFICATION_ID, notification)
            } else {
                //clear the notification
                notificationManager.cancel(NOTIFICATION_ID)
            }
        }
    }


    /**
     * Saves the refreshed token at once, so the settings always hold the latest value.
     */
    override fun onNewToken(token: String) {
        Log.d("FirebaseInstance", "Refreshed token")
        val settings = SettingData.sharedInstance()
        settings.gcmToken = token
        settings.save()
    }
}

/*
 * Lists the channels the user has not subscribed to and hands the chosen one to
 * ChannelDescriptionActivity. onCreate posts to the channels API, keeps only channels whose
 * subscription is null, and adds one tappable row per channel, or a no-entry line if none remain.
 * When launched through newIntentToSubscribe with a name found in that list, it also opens that
 * channel's description without a tap. A RESULT_OK from the description screen is passed on to
 * this activity's caller and closes it. A failed request shows an error dialog whose confirmation
 * finishes the activity.
 */
package com.evvaren.instructionmanualapp.channels

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.CacheManager
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.model.Channel
import com.evvaren.instructionmanualapp.settings.SettingsBaseActivity

class SubscribableChannelSelectActivity : SettingsBaseActivity() {
    companion object {
        private const val TAG = "SubscribableChannelSelect"
        private const val REQCODE_CHANNEL_SUBSCRIBE = 1
        private const val EXTRA_CHANNEL_NAME = "channelName"

        fun newIntent(context: Context): Intent {
            return Intent(context, SubscribableChannelSelectActivity::class.java)
        }

        fun newIntentToSubscribe(context: Context, channelName: String): Intent {
            return Intent(context, SubscribableChannelSelectActivity::class.java).apply {
                putExtra(EXTRA_CHANNEL_NAME, channelName)
            }
        }
    }

    /**
     * Inflates the item layout into itself, sets the display name and loads the icon through
     * CacheManager.
     */
    private class SubscribableChannelItemView(context: Context?, displayName: String, iconUrl: String) :
        LinearLayout(context) {
        init {
            LayoutInflater.from(this.context).inflate(R.layout.settings_subscribable_channel_item, this)
            findViewById<TextView>(R.id.text_view).text = displayName
            CacheManager.loadImage(findViewById(R.id.image_view), iconUrl, null, null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(getString(R.string.subscribe_channel_title), false)
        addSpacer()

        // This is set only by newIntentToSubscribe and is used below to pick a channel to open
        // right away.
        val channelNameToSubscribe = intent.getStringExtra(EXTRA_CHANNEL_NAME)
        val url = ApplicationData.sharedInstance().apiChannelsUrl()
        NetworkManager.postRequestWithURL(url, NetworkManager.Payload()) { networkResult ->
            if (networkResult.ok()) {
                networkResult.resultAsJson?.let { resultJson ->
                    val channelJsonArray =
                        resultJson.getJSONArray("channels")?.toList { j -> Channel(j) }
                            ?.filter { it.subscription == null }
                    // This branch covers a response without a channels array as well as one where
                    // every channel is already subscribed.
                    if (channelJsonArray.isNullOrEmpty()) {
                        addNoEntry(getString(R.string.subscribable_channel_no_entry))
                    } else {
                        addGroup(getString(R.string.subscribable_channel_list)).let { group ->
                            channelJsonArray.forEach { channel ->
                                group.addViewToGroup(
                                    SubscribableChannelItemView(
                                        this,
                                        channel.displayName,
                                        channel.iconUrl
                                    ).also {
                                        // Each row captures its own channel and opens that
                                        // channel's description for a result.
                                        it.setOnClickListener {
                                            startActivityForResult(
                                                ChannelDescriptionActivity.newIntent(this, channel),
                                                REQCODE_CHANNEL_SUBSCRIBE
                                            )
                                        }
                                    })
                            }
                        }
                    }
                    // This runs after the rows are added, so the list already sits beneath the
                    // opened description. A name that is not among the unsubscribed channels opens
                    // nothing, and the return leaves the callback.
                    channelJsonArray?.let { channels ->
                        val channel = channels.find { it.name == channelNameToSubscribe }
                            ?: return@postRequestWithURL
                        startActivityForResult(
                            ChannelDescriptionActivity.newIntent(this, channel),
                            REQCODE_CHANNEL_SUBSCRIBE
                        )
                    }
                }
            } else {
                showErrorDialog(networkResult.error.message) { finish() }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled description screen leaves this list open. Results for other request codes
        // are ignored.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQCODE_CHANNEL_SUBSCRIBE -> {
                    setResult(Activity.RESULT_OK, Intent())
                    finish()
                }
            }
        }
    }

    /**
     * The callback defaults to a no-op, so by default confirming only dismisses the dialog.
     */
    private fun showErrorDialog(errorMessage: String, callback: () -> Unit = {}) {
        AlertDialogFragment().apply {
            setClickListener { dialog, _ ->
                dialog.dismiss()
                callback.invoke()
            }
        }.show(
            supportFragmentManager, getString(R.string.dialog_title_error), errorMessage,
            AlertDialogFragment.BUTTON_ID_OK
        )
    }
}

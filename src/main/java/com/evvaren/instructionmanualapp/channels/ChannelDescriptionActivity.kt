/*
 * Shows one channel's details and lets the user subscribe to it. A caller builds the launch intent
 * with newIntent, which stores the channel's JSON text as an extra. The lazy channel property
 * rebuilds the Channel from that extra when onCreate first reads it. A horizontal list shows the
 * channel's images between two margin items sized from the window width. The confirm button posts
 * a subscribe request: on success the activity returns RESULT_OK to its caller and finishes, and
 * on failure it shows an error dialog.
 */
package com.evvaren.instructionmanualapp.channels

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvaren.instructionmanualapp.APICommunicator
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.CacheManager
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.model.Channel
import com.evvaren.instructionmanualapp.util.EventTracker

class ChannelDescriptionActivity : EventTracker.GATrackingAppCompatActivity() {
    companion object {
        private const val TAG = "ChannelDescription"
        private const val EXTRA_CHANNEL_JSON = "channelJson"
        fun newIntent(context: Context, channel: Channel): Intent {
            return Intent(context, ChannelDescriptionActivity::class.java).apply {
                // The channel is passed as JSON text and rebuilt by the lazy channel property, so
                // both sides must use EXTRA_CHANNEL_JSON.
                putExtra(EXTRA_CHANNEL_JSON, SafeJSONObject.Builder(channel.json).toString())
            }
        }
    }
    /**
     * Lays out item 0 as a margin, items 1 to n as images and item n+1 as a margin. windowSize
     * supplies the width used to size every item.
     */
    private class Adapter(val images: List<Channel.SubscribableChannelImage>, val windowSize: Point) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        enum class ViewType {
            MARGIN,
            IMAGE
        }

        // The images are framed by a leading and a trailing margin item.
        override fun getItemViewType(position: Int): Int {
            // Example with 3 images: positions 0 and 4 are margins and positions 1 to 3 are
            // images. getItemCount never reports more than images.size + 2 items, so the else
            // branch is not reached through normal binding.
            return when (position) {
                0 -> ViewType.MARGIN.ordinal
                in 1..images.size -> ViewType.IMAGE.ordinal
                images.size + 1 -> ViewType.MARGIN.ordinal
                else -> throw IllegalStateException()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // The incoming Int is the ordinal from getItemViewType, so indexing values() maps it
            // back to the enum.
            val viewType = ViewType.values()[viewType]
            return when (viewType) {
                ViewType.MARGIN -> {
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.channel_description_margin_view, parent, false).let {
                            // Margins are 15% of the window width and images are 70%. With a
                            // 1080-pixel window that gives 162 and 756 pixels, so a margin, one
                            // image and a margin add up to the full width.
                            MarginViewHolder(it, (windowSize.x * 0.15).toInt())
                        }
                }
                ViewType.IMAGE -> {
                    val w = (windowSize.x * 0.7).toInt()
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.channel_description_image_view, parent, false).let {
                            ImageViewHolder(it, w)
                        }
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is MarginViewHolder -> {
                }
                is ImageViewHolder -> {
                    // The position is shifted by one because position 0 is the leading margin;
                    // margins need no binding.
                    holder.setImage(images.get(position - 1))
                }
            }

        }

        override fun getItemCount(): Int {
            // The two extra items are the margins, so with no images the list still holds two
            // margin items.
            return images.size + 2
        }

        class MarginViewHolder(view: View, viewWidth: Int) :
            RecyclerView.ViewHolder(view) {
            init {
                view.findViewById<View>(R.id.margin_view).layoutParams.width = viewWidth
            }
        }

        class ImageViewHolder(view: View, imageWidth: Int) :
            RecyclerView.ViewHolder(view) {
            private val channelImageView = view.findViewById<ImageView>(R.id.channel_image_view)
            init {
                view.findViewById<View>(R.id.card_view).layoutParams.width = imageWidth
            }

            fun setImage(image: Channel.SubscribableChannelImage) {
                CacheManager.loadImage(channelImageView, image.imageUrl, null, null)
            }
        }
    }

    private val channel: Channel by lazy {
        // This throws if the activity was started without the extra, that is, not through
        // newIntent. Because the property is lazy, the failure surfaces at its first read in
        // onCreate.
        val channelJsonStr = intent.getStringExtra(EXTRA_CHANNEL_JSON) ?: throw Exception()
        Channel(SafeJSONObject(channelJsonStr))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel_description)

        findViewById<View>(R.id.backButton).setOnClickListener { finish() }

        findViewById<TextView>(R.id.titleLabel).text = channel.displayName

        findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(this@ChannelDescriptionActivity, LinearLayoutManager.HORIZONTAL, false)
            // A null image list becomes empty, which leaves only the two margins. getSize fills
            // the Point with the display size in pixels.
            adapter = Adapter(channel.images ?: emptyList(), Point().also {
                windowManager.defaultDisplay.getSize(it)
            })
        }
        findViewById<TextView>(R.id.channel_description).text = channel.description

        findViewById<Button>(R.id.confirmButton).let {
            it.text = getString(R.string.subscribe_channel_button)
            // The request uses channel.name, while the title shows displayName.
            it.setOnClickListener { subscribeToChannel(channel.name) }
        }
    }

    private fun subscribeToChannel(channelName: String) {
        NetworkManager.postRequestWithURL(
            ApplicationData.sharedInstance().apiChannelSubscribeUrl(channelName),
            NetworkManager.Payload()) { networkResult ->
            if (networkResult.ok()) {
                // An empty result intent with RESULT_OK is the success signal that
                // SubscribableChannelSelectActivity checks in onActivityResult.
                setResult(Activity.RESULT_OK, Intent())
                finish()
            } else {
                // On failure the activity stays open, so the user can press the button again.
                APICommunicator.showErrorDialogWithResponseErrorMessage(this, networkResult.error)
            }
        }
    }
}

/*
 * Wraps a channel JSON object and reads every field once, at construction, using zero or blank
 * defaults; nested subscription and image objects are built only when their keys are present.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject

class Channel(val json: SafeJSONObject) {
    val id: Int = json.getIntOrZero("id")
    val name: String = json.getStringOrBlank("name")
    val shortDisplayName: String = json.getStringOrBlank("short_display_name")
    val displayName: String = json.getStringOrBlank("display_name")
    val iconUrl: String = json.getStringOrBlank("icon_url")
    val subscription: Subscription? = json.getJSONObject("subscription")?.let { Subscription(it) }
    val description: String = json.getStringOrBlank("description")
    /**
     * Stays null rather than empty when the images array is absent; each element becomes one image
     * holding only its URL.
     */
    val images: List<SubscribableChannelImage>? = json.getJSONArray("images")?.toList { SubscribableChannelImage(it) }

    class SubscribableChannelImage(json: SafeJSONObject) {
        val imageUrl: String = json.getStringOrBlank("image_url")
    }

    class Subscription(json: SafeJSONObject)
}

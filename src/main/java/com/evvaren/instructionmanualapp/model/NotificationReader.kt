/*
 * Wraps one notification record from a SafeJSONObject, reading each field once at construction
 * with a default when the key is missing: zero for ids, null for optional strings and the publish
 * time, blank for status and message, and false for oldest. getLinkType and getUri interpret the
 * optional link, isValid gates on the id, and compare orders two notifications by publish time.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeDateTime
import com.evvaren.instructionmanualapp.SafeJSONObject
import java.net.URI
import java.net.URISyntaxException

class NotificationReader(json: SafeJSONObject) {

    companion object {
        val NOTIFICATION_LINK_TYPE_NONE = "none"
        val NOTIFICATION_LINK_TYPE_PRODUCT = "product"
        val NOTIFICATION_LINK_TYPE_OWNERSHIP = "ownership"
        val NOTIFICATION_LINK_TYPE_URL = "url"
        val NOTIFICATION_LINK_TYPE_CURATION = "curation"
    }

    val json = json
    /**
     * A missing id reads as zero, which isValid reports as invalid.
     */
    val readerId = json.getLongOrZero("id")
    val notificationId = json.getLongOrZero("notification_id")
    val linkTo = json.getStringOrNull("link_to")
    val imageUrl = json.getStringOrNull("image_url")
    val status = json.getStringOrBlank("status")
    val message = json.getStringOrBlank("message")
    val publishedAt = json.getDateTimeOrNull("published_at")
    val oldest = json.getBooleanOrFalse("oldest")

    // "app" scheme links carry the link type in their host; any other link is a plain URL
    @Throws(URISyntaxException::class)
    fun getLinkType() : String {
        val linkTo = this.linkTo
        if (linkTo != null && linkTo.isNotEmpty()) {
            val url = URI(linkTo)
            // A link with scheme app and host product yields product, while a link with any other
            // scheme, such as https, yields url.
            if (url.scheme == "app") return url.host
            else return NotificationReader.NOTIFICATION_LINK_TYPE_URL
        } else return NotificationReader.NOTIFICATION_LINK_TYPE_NONE
    }

    fun isValid(): Boolean = readerId > 0

    fun getUri(): String? {
        return try {
            URI(this.linkTo!!).toString()
        } catch (e: URISyntaxException) {
            e.printStackTrace()
            null
        }
    }

    fun compare(obj: NotificationReader): Int {
        return SafeDateTime.compare(this.publishedAt, obj.publishedAt)
    }
}

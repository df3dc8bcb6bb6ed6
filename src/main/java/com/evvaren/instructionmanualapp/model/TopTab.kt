/*
 * Models the tabs of a top screen, each parsed from JSON into a subclass chosen by its "type"
 * value. The base class reads the shared fields, and the subclasses add fields of their own,
 * several of them taken from the query_params object. Delete actions are parsed the same way into
 * their own sealed hierarchy.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject
import java.util.NoSuchElementException

sealed class TopTab private constructor(
    val type: String,
    val json: SafeJSONObject
) {

    val name = json.getStringOrBlank("name")
    val label = json.getStringOrBlank("label")
    val newTab = json.getBooleanOrFalse("new_tab")
    val queryParams = json.getJSONObject("query_params")
    val deleteAction = json.getJSONObject("delete_action")?.let { DeleteAction.from(it) }

    /**
     * Returns true when other is null or when the name or the serialized query_params differ.
     * Label, newTab and deleteAction are ignored, so two tabs that differ only in label count as
     * not different.
     */
    fun differ(other: TopTab?): Boolean = if (other == null) true else
        name != other.name || queryParams?.jsonObject?.toString() != other.queryParams?.jsonObject?.toString()

    class Ownership(json: SafeJSONObject) : TopTab(TYPE_OWNERSHIPS, json) {
        val style = json.getJSONObject("style")?.let { OwnershipTabStyle(it) }
        // Base-class property initializers run before this subclass's, so queryParams is already
        // set here.
        val status = queryParams?.getStringOrNull("status")
        val origin = queryParams?.getStringOrNull("origin")
    }

    class Web(json: SafeJSONObject) : TopTab(TYPE_WEB, json)

    class Article(json: SafeJSONObject) : TopTab(TYPE_ARTICLES, json)

    class Notification(json: SafeJSONObject) : TopTab(TYPE_NOTIFICATIONS, json) {
        val newCount = json.getLongOrZero("new_count")
        val category = queryParams?.getStringOrNull("category")
    }

    sealed class DeleteAction private constructor(val action: String, json: SafeJSONObject) {
        class UnsubscribeChannel(json: SafeJSONObject) : DeleteAction(TYPE_UNSUBSCRIBE_CHANNEL, json) {
            val channelName = json.getStringOrBlank("channel_name")
        }

        class Unknown(json: SafeJSONObject) : DeleteAction(TYPE_UNKNOWN, json)

        companion object {
            private const val TYPE_UNSUBSCRIBE_CHANNEL = "unsubscribe_channel"
            private const val TYPE_UNKNOWN = "unknown"

            /**
             * Any action other than "unsubscribe_channel", including a blank one, yields Unknown.
             */
            fun from(json: SafeJSONObject) =
                    if (json.getStringOrBlank("action") == TYPE_UNSUBSCRIBE_CHANNEL) UnsubscribeChannel(json) else Unknown(json)
        }
    }

    companion object {
        private const val TYPE_OWNERSHIPS = "ownerships"
        private const val TYPE_WEB = "web"
        private const val TYPE_ARTICLES = "articles"
        private const val TYPE_NOTIFICATIONS = "notifications"

        /**
         * A missing or unrecognized type throws NoSuchElementException instead of falling back to
         * a default tab.
         */
        fun from(json: SafeJSONObject): TopTab = when (json.getStringOrNull("type")) {
            TYPE_OWNERSHIPS -> Ownership(json)
            TYPE_WEB -> Web(json)
            TYPE_ARTICLES -> Article(json)
            TYPE_NOTIFICATIONS -> Notification(json)
            else -> throw NoSuchElementException("No type matching.")
        }
    }
}

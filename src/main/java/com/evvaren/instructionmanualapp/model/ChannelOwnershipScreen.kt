/*
 * Reads an ownership screen's names from JSON, defaulting them to blank; style and query
 * parameters stay null when absent, and query parameters are kept as unparsed JSON.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject

class ChannelOwnershipScreen(json: SafeJSONObject) {
    val channelName: String = json.getStringOrBlank("channel_name")
    val name: String = json.getStringOrBlank("name")
    val displayName: String = json.getStringOrBlank("display_name")
    val style: OwnershipTabStyle? = json.getJSONObject("style")?.let { OwnershipTabStyle(it) }
    val queryParams: SafeJSONObject? = json.getJSONObject("query_params")
}

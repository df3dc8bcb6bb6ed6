/*
 * Builds one contents section from its JSON, parsing each entry of items into a ProductContent,
 * and compares it with an older copy; validItems reads the clock again on every access, so the
 * same group can filter differently over time.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeDateTime
import com.evvaren.instructionmanualapp.SafeJSONObject
import java.util.Date

/** One section of a product's contents (the "groups" of the details API). */
class ContentGroup(json: SafeJSONObject) {
    val id: String = json.getStringOrBlank("id")
    val title: String? = json.getStringOrNull("title")
    val shortTitle: String? = json.getStringOrNull("short_title")
    val iconUrl: String? = json.getPathUrlOrNull("icon_path")
    val style: String = json.getStringOrBlank("style")
    val items: List<ProductContent> = json.getJSONArray("items")?.toList { ProductContent(it) } ?: emptyList()

    /** The items that have not expired now. */
    val validItems: List<ProductContent> get() = SafeDateTime(Date()).let { now -> items.filter { it.isValid(now) } }

    /**
     * The size check comes first because zip stops at the shorter list, so an added item would
     * otherwise go unnoticed; items are paired by position, so a reorder also counts as an update.
     */
    fun hasUpdate(old: ContentGroup): Boolean = id != old.id || title != old.title || style != old.style ||
            items.size != old.items.size || items.zip(old.items).any { (a, b) -> a.hasUpdate(b) }
}

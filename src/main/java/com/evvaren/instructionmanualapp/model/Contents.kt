/*
 * Holds a parsed content payload and decides, through hasUpdate, whether it differs from an
 * earlier payload by comparing groups and then articles.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject

data class Contents(
    val groups: List<ContentGroup>,
    val product: Product,
    val ownership: Ownership?,
    val article: CurationArticle?
) {

    /**
     * Groups come from the nested contents object and default to empty, while a missing product
     * makes the !! throw.
     */
    constructor(json: SafeJSONObject) : this(
        groups = json.getJSONObject("contents")?.getJSONArray("groups")?.toList { ContentGroup(it) } ?: emptyList(),
        product = Product(json.getJSONObject("product")!!),
        ownership = json.getJSONObject("ownership")?.let { Ownership(it) },
        article = json.getJSONObject("article")?.let { CurationArticle(it) }
    )

    /**
     * Ownership and product are never compared; for example, an old payload with 2 groups against
     * a new one with 3 returns true at once, while equal sizes fall through to the per-group and
     * article checks.
     */
    fun hasUpdate(old: Contents?): Boolean {
        if (old == null || groups.size != old.groups.size) {
            return true
        }
        // Sizes are equal here, so zip pairs every group with its old counterpart
        if (groups.zip(old.groups).any { (first, second) -> first.hasUpdate(second) }) {
            return true
        }
        // True when exactly one side has an article; after this, both are null or both are
        // present, which makes the !! below hold.
        if ((article == null) != (old.article == null)) {
            return true
        }
        if (article == null) {
            return false
        }
        return article.hasUpdate(old.article!!)
    }
}

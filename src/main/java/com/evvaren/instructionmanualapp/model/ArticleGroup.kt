/*
 * Represents a batch of curation articles with their product category groups; it parses from a
 * SafeJSONObject, serialises back through the json getter, and concat merges two batches.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONArray
import com.evvaren.instructionmanualapp.SafeJSONObject

class ArticleGroup(
    val articles: List<CurationArticle>,
    val categoryGroups: List<ProductCategoryGroup>,
    val publishedAt: String?,
    val next: Long?
) {

    companion object {
        private const val KEY_ARTICLES = "articles"
        private const val KEY_PRODUCT_CATEGORIES = "product_categories"
        private const val KEY_PUBLISHED_AT = "published_at"
        private const val KEY_NEXT = "next"
    }

    constructor(json: SafeJSONObject) : this(
        articles = json.getJSONArray(KEY_ARTICLES)?.toList { CurationArticle(it) } ?: emptyList(),
        categoryGroups = json.getJSONArray(KEY_PRODUCT_CATEGORIES)?.toList { ProductCategoryGroup(it) } ?: emptyList(),
        publishedAt = json.getStringOrNull(KEY_PUBLISHED_AT),
        next = json.getLongOrNull(KEY_NEXT)
    )

    /**
     * Rebuilt on every access; the published_at and next keys are left out entirely when their
     * values are null.
     */
    val json: SafeJSONObject
        get() = SafeJSONObject.Builder().apply {
            put(KEY_ARTICLES, SafeJSONArray.Builder().putIter(articles) { it.json }.build())
            put(KEY_PRODUCT_CATEGORIES, SafeJSONArray.Builder().putIter(categoryGroups) { it.json }.build())
            if (publishedAt != null)
                put(KEY_PUBLISHED_AT, publishedAt)
            if (next != null)
                put(KEY_NEXT, next)
        }.build()

    /**
     * Articles are appended in order, but category groups, publishedAt and next come only from
     * other; for example, 20 articles plus 10 gives 30, carrying other's next.
     */
    fun concat(other: ArticleGroup): ArticleGroup = ArticleGroup(
        articles + other.articles,
        other.categoryGroups,
        other.publishedAt,
        other.next
    )
}

package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.SafeJSONObject

/**
 * One article of the articles feed. Only json is a constructor property (it is saved as is); the
 * other fields are read from it.
 */
data class CurationArticle(val json: SafeJSONObject) {
    enum class HeadlineStyle(val value: String) {
        HEADLINE("headline"), HEADLINE_WITH_SHADOW("headline_with_shadow"), NORMAL("normal"), NORMAL_WITH_MARGIN("normal_with_margin");

        companion object {
            fun from(value: String?) = values().firstOrNull { it.value == value } ?: NORMAL
        }
    }

    class Curator(json: SafeJSONObject) {
        val name: String = json.getStringOrBlank("name")
        val iconURL: String? = json.getPathUrlOrNull("icon_path")
    }

    val articleID: Long = json.getLongOrZero("id")
    val productID: Long = json.getLongOrZero("product_id")
    val caption: String? = json.getStringOrNull("caption")
    val comment: String? = json.getStringOrNull("comment")
    val provider: String? = json.getStringOrNull("provider")
    val linkTo: String? = json.getStringOrNull("link_to")
    val imageUrl: String? = json.getPathUrlOrNull("image_path")
    val footerLabel1: String? = json.getStringOrNull("footer_label1")
    val footerLabel2: String? = json.getStringOrNull("footer_label2")
    val footerIconPath: String? = json.getPathUrlOrNull("footer_icon_path")
    val detailsHeaderIconPath: String? = json.getPathUrlOrNull("details_header_icon_path")
    val categoryColor: Int = json.getColorOrNull("category_color") ?: ApplicationData.sharedInstance().processingCategoryColor
    val style: HeadlineStyle = HeadlineStyle.from(json.getStringOrNull("style"))
    val curator: Curator? = json.getJSONObject("curator")?.let { Curator(it) }
    private val viewCount: Long = json.getLongOrZero("view_count")
    private val likeCount: Long = json.getLongOrZero("like_count")

    /** The server's count plus the visits made here since the article was fetched. */
    fun viewCountPrintable(visitCount: Int): String = (viewCount + visitCount).toString()

    /** The server's count plus this user's like made here. */
    fun likeCountPrintable(isLiked: Boolean): String = (likeCount + if (isLiked) 1 else 0).toString()

    fun hasUpdate(old: CurationArticle): Boolean = SafeJSONObject.Builder(json).toString() != SafeJSONObject.Builder(old.json).toString()
}

/*
 * Holds the ProductContent items of one product-details section and answers layout questions from
 * its style string. Callers add items with addContent and then call sortContents to order them for
 * display. needsAccordion and needsColor compare style with the companion constants.
 */
package com.evvaren.instructionmanualapp.productdetails

import com.evvaren.instructionmanualapp.model.ProductContent

class ProductDetailsSection(internal var title: String?, internal var id: String?, internal var style: String) {

    internal var contents = mutableListOf<ProductContent>()

    /**
     * True only for the normal, official, personal and technical_support styles; any other string
     * gives false.
     */
    fun needsAccordion(): Boolean {
        return style == STYLE_NORMAL
                || style == STYLE_OFFICIAL
                || style == STYLE_PERSONAL
                || style == STYLE_TECHNICAL_SUPPORT
    }

    fun needsColor(): Boolean {
        return style == STYLE_OFFICIAL
    }

    fun addContent(content: ProductContent) {
        contents.add(content)
    }

    // Orders by priority first, then by id
    fun sortContents() {
        // Reads the fourth destructured component as priority and the first as id, and puts lower
        // values first. For example, priorities 2 and 1 put the priority-1 item first, and equal
        // priorities fall back to comparing ids.
        val comparator = Comparator<ProductContent> { content, other ->
            val (_, _, _, priorityA) = content
            val (_, _, _, priorityB) = other
            if (priorityA != priorityB)
                return@Comparator if (priorityA >= priorityB) 1 else -1
            val (idA) = content
            val (idB) = other
            if (idA != idB)
                return@Comparator if (idA >= idB) 1 else -1
            0
        }
        contents.sortWith(comparator)
    }

    companion object {
        internal val STYLE_HEADLINE = "headline"
        internal val STYLE_HEADER = "header"
        internal val STYLE_RECTANGLE_ADS = "ads"
        internal val STYLE_FOOTER = "footer"
        internal val STYLE_HEADER_FA_SMKL = "headerfasmkl"
        internal val STYLE_PICKUP = "pickup"
        internal val STYLE_ARTICLE = "article"
        internal val STYLE_OFFICIAL = "official"
        internal val STYLE_NORMAL = "normal"
        internal val STYLE_PERSONAL = "personal"
        internal val STYLE_KAKAKU_COM_REVIEW = "kakaku_com_review"
        internal val STYLE_TECHNICAL_SUPPORT = "technical_support"
    }
}

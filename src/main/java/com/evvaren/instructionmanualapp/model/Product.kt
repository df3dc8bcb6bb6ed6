/*
 * Wraps a product JSON object and copies its fields into properties when constructed. The nested
 * colors, variations and contents arrays become model lists, and the category is read from the
 * same top-level object. The variation helpers return a field from the first variation with the
 * given ID, but only where that field is usable, and otherwise fall back to the product-level
 * value. The comparators support sorting by category order, release date, manufacturer or category
 * group.
 */
package com.evvaren.instructionmanualapp.model

import android.content.Context

import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeDate
import com.evvaren.instructionmanualapp.SafeJSONObject

class Product(val json: SafeJSONObject) {
    companion object {
        private const val TAG: String = "Product"
    }
    var productID: Long = json.getLongOrZero("id")
    var modelNumber: String = json.getStringOrBlank("model_number")
    var name: String = json.getStringOrBlank("name")
    var manufacturer: String = json.getStringOrBlank("manufacturer")
    var imageURL: String? = json.getStringOrNull("image_url")
    /**
     * A missing array yields an empty list rather than null. The same holds for variations and
     * contents.
     */
    var colors: List<ProductColor> = json.getJSONArray("colors")?.toList { ProductColor(it) } ?: emptyList()
    var variations: List<ProductVariation> = json.getJSONArray("variations")?.toList { ProductVariation(it) } ?: emptyList()
    var releasedOn: SafeDate? = json.getDateOrNull("released_on")
    var upcoming: Boolean = json.getBooleanOrFalse("upcoming")
    var shareURL: String = json.getStringOrBlank("share_url")
    var attrIconUrl: String? = json.getStringOrNull("attr_icon_url")
    var contents: List<ProductContent> = json.getJSONArray("contents")?.toList { ProductContent(it) } ?: emptyList()
    val category: ProductCategory = ProductCategory(json)

    var cachedAt: String = json.getStringOrBlank("cached_at")
    var smkl: String? = json.getStringOrNull("smkl")

    /**
     * A matching variation with an empty model number falls back to the product's own modelNumber.
     */
    fun modelNumberWithVariation(variationID: Long): String {
        return variations.find { it.variationID == variationID && it.modelNumber.isNotEmpty() }?.modelNumber ?: modelNumber
    }

    fun variationNameWithVariation(variationID: Long): String? {
        return variations.find { it.variationID == variationID }?.name
    }

    fun imageURLForVariation(variationID: Long): String? {
        return variations.find { it.variationID == variationID && !it.imageURL.isNullOrEmpty() }?.imageURL ?: imageURL
    }

    fun releasedOnForVariation(variationID: Long): SafeDate? {
        return variations.find { it.variationID == variationID && it.releasedOn != null }?.releasedOn ?: releasedOn
    }

    /**
     * Returns "" when neither the variation nor the product has a release date. The upcoming flag
     * selects the string resource used to format the date.
     */
    fun releasedOnPrintableWithVariation(variationID: Long, context: Context): String {
        val date = releasedOnForVariation(variationID) ?: return ""
        return context.getString(if (upcoming) R.string.product_upcoming else R.string.product_released, date.toDateString())
    }

    fun compare(product: Product): Int {
        val a = category.order
        val b = product.category.order
        return when {
            a < b -> -1
            a > b -> 1
            else -> 0
        }
    }

    fun compareByReleaseDate(product: Product): Int {
        val a = releasedOn
        val b = product.releasedOn
        return SafeDate.compare(a, b)
    }

    /**
     * Case-sensitive String.compareTo.
     */
    fun compareByManufacturer(product: Product): Int {
        return manufacturer.compareTo(product.manufacturer)
    }

    /**
     * Whichever group appears first in categories sorts first. For example, with categories [A,
     * B], this product in B and the other in A, the loop meets A first and returns 1. Equal
     * groups, or groups absent from the list, give 0.
     */
    fun compareByCategory(product: Product, categories: List<ProductCategoryGroup>): Int {
        if (category.group == product.category.group) {
            return 0
        }
        for (categoryGroup in categories) {
            if (category.group == categoryGroup.name) {
                return -1
            }
            if (product.category.group == categoryGroup.name) {
                return 1
            }
        }
        return 0
    }

    /**
     * Same ordering as compare, ascending by category order.
     */
    fun compareByCategoryOrder(product: Product): Int {
        val a = category.order
        val b = product.category.order
        return when {
            a < b -> -1
            a > b -> 1
            else -> 0
        }
    }
}

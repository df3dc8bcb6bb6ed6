/*
 * Holds ownerships with the products they refer to, optional choices, reorder entries and category
 * groups, and parses them from and writes them back to one JSON object. Products arrive as an
 * array but are kept in a map keyed by productID, and each OwnershipWithProduct receives that map.
 * replaceOwnership and deleteOwnership return new groups that reuse the other fields, so callers
 * must keep the returned object.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONArray
import com.evvaren.instructionmanualapp.SafeJSONObject

class OwnershipGroup(val ownerships: List<Ownership>, val products: Map<Long, Product>, val choices: OwnershipChoices?, val orders: List<AccordionOrder>, val categoryGroups: List<ProductCategoryGroup>) {
    /**
     * Missing arrays become empty lists and a missing choices object becomes null, so the input
     * needs none of these sections.
     */
    private constructor(json: SafeJSONObject, products: Map<Long, Product>): this(
        json.getJSONArray(KEY_OWNERSHIPS)?.toList { Ownership(it) } ?: listOf(),
        products,
        json.getJSONObject(KEY_CHOICES)?.let { OwnershipChoices(it) },
        json.getJSONArray(KEY_ORDERS)?.toList { AccordionOrder(it) } ?: listOf(),
        json.getJSONArray(KEY_CATEGORY_GROUPS)?.toList { ProductCategoryGroup(it) } ?: listOf(),
    )

    /**
     * If two products share a productID, toMap keeps the later one.
     */
    constructor(json: SafeJSONObject): this(json, json.getJSONArray(KEY_PRODUCTS)?.toList { Product(it).let { it.productID to it } }?.toMap() ?: mapOf())

    val json get() = SafeJSONObject.Builder().apply {
        put(KEY_OWNERSHIPS, SafeJSONArray.Builder().putIter(ownerships) { it.json }.build())
        put(KEY_PRODUCTS, SafeJSONArray.Builder().putIter(products.values) { it.json }.build())
        // Null choices are written as an empty object, which parsing reads back as a non-null
        // OwnershipChoices rather than null.
        put(KEY_CHOICES, choices?.json ?: SafeJSONObject.Builder().build())
        put(KEY_ORDERS, SafeJSONArray.Builder().putIter(orders) { it.json }.build())
        put(KEY_CATEGORY_GROUPS, SafeJSONArray.Builder().putIter(categoryGroups) { it.json }.build())
    }.build()

    val ownershipsWithProduct
        get() = ownerships.map { OwnershipWithProduct(it, products) }

    fun replaceOwnership(ownershipId: Long, replacer: (Ownership) -> Ownership) = OwnershipGroup(ownerships.map { if (it.ownershipId == ownershipId) replacer(it) else it }, products, choices, orders, categoryGroups)

    fun deleteOwnership(ownershipId: Long) = OwnershipGroup(ownerships.filter { it.ownershipId != ownershipId }, products, choices, orders, categoryGroups)

    companion object {
        private const val KEY_OWNERSHIPS = "ownerships"
        private const val KEY_PRODUCTS = "products"
        private const val KEY_CHOICES = "choices"
        private const val KEY_ORDERS = "reorder"
        private const val KEY_CATEGORY_GROUPS = "product_category_groups"
    }
}

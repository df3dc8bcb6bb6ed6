/*
 * Parses ownership info into optional choices and a map from each product_ids key to pairs. Each
 * pair takes the first and last number of an inner array, so a one-element array repeats its
 * value.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject

class OwnershipInfo(val json: SafeJSONObject) {
    val choices = json.getJSONObject("choices")?.let { OwnershipChoices(it) }
    val productIds = buildMap {
        json.getJSONObject("product_ids")?.forEachArray { k, array ->
            put(k, (0..<array.length()).mapNotNull { i ->
                array.getJSONArray(i)?.toLongList()?.let { ProductOwnershipPair(it.first(), it.last()) }
            })
        }
    }
}

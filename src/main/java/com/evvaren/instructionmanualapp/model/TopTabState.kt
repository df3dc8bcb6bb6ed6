/*
 * Holds the current page of the top tabs and converts it to and from JSON under the "current_page"
 * key.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject

data class TopTabState(val currentPage: Int) {

    /**
     * toInt keeps only the low 32 bits of the stored Long.
     */
    constructor(json: SafeJSONObject) : this(json.getLongOrZero(KEY_CURRENT_PAGE).toInt())

    val json: SafeJSONObject get() = SafeJSONObject.Builder().put(KEY_CURRENT_PAGE, currentPage).build()

    companion object {
        private const val KEY_CURRENT_PAGE = "current_page"
    }
}

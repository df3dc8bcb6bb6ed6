/*
 * Reads the ownership tab's display settings from JSON: a layout matched against the list or grid
 * entries, and an optional cover whose image URL is blank when absent.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject

class OwnershipTabStyle(val json: SafeJSONObject) {
    val layout = OwnershipDisplayStyle.from(json.getStringOrBlank("layout"))
    val cover: Cover? = json.getJSONObject("cover")?.let { Cover(it) }

    enum class OwnershipDisplayStyle(val str: String) {
        LIST("list"),
        GRID("grid"),
        ;

        companion object {
            fun from(str: String): OwnershipDisplayStyle {
                // first throws NoSuchElementException when no entry's str matches, so a missing or
                // unrecognized layout fails construction of the whole style.
                return values().first { it.str == str }
            }
        }
    }

    class Cover(json: SafeJSONObject) {
        val imageUrl: String = json.getStringOrBlank("image_url")
    }
}

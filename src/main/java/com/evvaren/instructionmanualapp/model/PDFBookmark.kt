/*
 * Serializable bookmark holding a title and a page number, read from and written to JSON under the
 * "title" and "page" keys.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject

import java.io.Serializable

class PDFBookmark(var title: String, var page: Int): Serializable {
    constructor(json: SafeJSONObject) : this(json.getStringOrBlank("title"), json.getIntOrZero("page"))

    /**
     * Builds a new object on each access, so it reflects the current title and page.
     */
    val json: SafeJSONObject get() {
        return SafeJSONObject.Builder().apply {
           put("title", title)
           put("page", page)
        }.build()
    }
}

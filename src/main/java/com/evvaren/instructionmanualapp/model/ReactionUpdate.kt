/*
 * Carries one reaction record, built either from separate fields or parsed from JSON. The json
 * getter writes it back under the same keys the parsing constructor reads.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject

class ReactionUpdate {
    val type: String
    val id: String
    val action: String
    val product_id: Long
    val url: String?
    val reacted_at: String?
    val category: String?

    constructor(type: String, id: String, action: String, product_id: Long, url: String?, reacted_at: String?, category: String?) {
        this.type = type
        this.id = id
        this.action = action
        this.product_id = product_id
        this.url = url
        this.reacted_at = reacted_at
        this.category = category
    }

    constructor(json: SafeJSONObject) {
        type = json.getStringOrBlank("referer_type")
        id = json.getStringOrBlank("referer_id")
        action = json.getStringOrBlank("action")
        product_id = json.getLongOrZero("product_id")
        url = json.getStringOrBlank("url")
        reacted_at = json.getStringOrBlank("reacted_at")
        category = json.getStringOrBlank("category")
    }

    val json: SafeJSONObject
        get() {
            val builder = SafeJSONObject.Builder()

            builder.put("referer_type", type)
            builder.put("referer_id", id)

            // A negative product_id is written as JSON null, while zero and positive ids are
            // written as numbers; for example, -1 becomes null and 0 stays 0.
            if (product_id >= 0) builder.put("product_id", product_id) else builder.putNull("product_id")

            builder.put("action", action)
            // Null url, reacted_at and category are written as empty strings, so the output always
            // contains these keys.
            builder.put("url", url ?: "")
            builder.put("reacted_at", reacted_at ?: "")
            builder.put("category", category ?: "")

            return builder.build()
        }
}

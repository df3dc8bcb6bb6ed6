package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject

class Candidate(json: SafeJSONObject) {
    // Falls back to the product id when there is no positive variation id.
    val productID = json.getLongOrZero("variation_id").let {
        // The result can still be zero or negative if product_id is.
        if (it <= 0) json.getLongOrZero("product_id") else it
    }
}

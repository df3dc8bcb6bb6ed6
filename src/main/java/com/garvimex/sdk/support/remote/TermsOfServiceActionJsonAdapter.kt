/*
 * Writes a ConsentChoice into JSON as "Agree", "Disagree" or "Cancel"; reading one from a JSON
 * object always throws UnsupportedOperationException.
 */
package com.garvimex.sdk.support.remote

import app.choice.ConsentChoice
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class TermsOfServiceActionJsonAdapter {
    @FromJson
    fun fromJson(map: Map<String, Any>): ConsentChoice {
        throw UnsupportedOperationException()
    }

    @ToJson
    fun toJson(action: ConsentChoice): String {
        // This when is an expression, so it must cover every ConsentChoice value to compile.
        return when (action) {
            ConsentChoice.AGREE -> "Agree"
            ConsentChoice.DISAGREE -> "Disagree"
            ConsentChoice.CANCEL -> "Cancel"
        }
    }
}

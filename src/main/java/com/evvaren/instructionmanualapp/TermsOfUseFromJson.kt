/*
 * Function object that builds a TermsOfUse by passing the JSON to its constructor.
 */
package com.evvaren.instructionmanualapp

import com.evvaren.instructionmanualapp.model.TermsOfUse

internal object TermsOfUseFromJson : (SafeJSONObject) -> TermsOfUse {
    override fun invoke(json: SafeJSONObject): TermsOfUse {
        return TermsOfUse(json)
    }
}

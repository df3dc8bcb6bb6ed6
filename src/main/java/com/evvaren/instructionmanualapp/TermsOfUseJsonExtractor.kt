/*
 * Function object that returns the json property of a TermsOfUse, the opposite direction of
 * TermsOfUseFromJson.
 */
package com.evvaren.instructionmanualapp

import com.evvaren.instructionmanualapp.model.TermsOfUse

internal object TermsOfUseJsonExtractor : (TermsOfUse) -> SafeJSONObject {
    override fun invoke(termsOfUse: TermsOfUse): SafeJSONObject {
        return termsOfUse.json
    }
}

/*
 * Posts one request per agreed terms-of-use entry, each carrying that entry's version to a URL
 * chosen by its type. An empty list sends nothing, and a duplicate entry is posted again.
 */
package com.evvaren.instructionmanualapp

import com.evvaren.instructionmanualapp.model.TermsOfUse

internal object RequiredTermsOfUseAcceptor : (List<TermsOfUse>) -> Unit {
    override fun invoke(agreedTermsOfUses: List<TermsOfUse>) {
        for (termsOfUse in agreedTermsOfUses) {
            val payload = NetworkManager.Payload()
            payload.put("terms_of_use_version", termsOfUse.version)
            NetworkManager.postRequestWithURL(ApplicationData.sharedInstance().apiClientsTermsOfUseURL(termsOfUse.type), payload) { _ ->
                // レスポンスは見ない
            }
        }
    }
}

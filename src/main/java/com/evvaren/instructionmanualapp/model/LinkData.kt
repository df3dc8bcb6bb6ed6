package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject

/** An external service the account is linked with (the home API's "links"). */
class LinkData(val json: SafeJSONObject) {
    val id: Long = json.getLongOrZero("id")
    val displayName: String = json.getStringOrBlank("display_name")
    val termsOfUseTypes: List<String> = json.getJSONArray("terms_of_use_types")?.toStringList() ?: emptyList()
}

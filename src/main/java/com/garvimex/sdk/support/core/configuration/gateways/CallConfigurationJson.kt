/*
 * Moshi-readable shape of a call entry holding one phone number.
 */
package com.garvimex.sdk.support.core.configuration.gateways

data class CallConfigurationJson(
        val phoneNumber: String
)

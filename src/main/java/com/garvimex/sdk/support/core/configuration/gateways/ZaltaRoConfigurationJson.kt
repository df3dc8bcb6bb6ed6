/*
 * Wire shape of the ZaltaRo configuration block, read and written by
 * ZaltaRoConfigurationJsonAdapter.
 */
package com.garvimex.sdk.support.core.configuration.gateways

internal data class ZaltaRoConfigurationJson(
    val termsOfServiceUrl: String,
    val lmiApiKey: String,
)

/*
 * Moshi adapter that maps ZaltaRoConfigurationJson to Configuration.ZaltaRo and back, rejecting a
 * blank terms URL or key in either direction, so neither form passes through conversion holding a
 * blank value.
 */
package com.garvimex.sdk.support.core.configuration.gateways

import com.garvimex.sdk.support.core.configuration.Configuration
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

internal class ZaltaRoConfigurationJsonAdapter {
    @FromJson
    fun fromJson(json: ZaltaRoConfigurationJson): Configuration.ZaltaRo {
        // isNotBlank also rejects whitespace-only strings; the message takes the name from a
        // property reference on Configuration.ZaltaRo, so it follows a rename.
        require(json.termsOfServiceUrl.isNotBlank()) { "${Configuration.ZaltaRo::termsOfServiceUrl.name} must not be blank" }
        require(json.lmiApiKey.isNotBlank()) { "${Configuration.ZaltaRo::lmiApiKey.name} must not be blank" }

        return Configuration.ZaltaRo(
            json.termsOfServiceUrl,
            json.lmiApiKey,
        )
    }

    @ToJson
    fun toJson(configuration: Configuration.ZaltaRo): ZaltaRoConfigurationJson {
        val termsOfServiceUrl = configuration.termsOfServiceUrl
        // Same two checks as fromJson, applied before the JSON object is built.
        require(termsOfServiceUrl.isNotBlank()) { "${Configuration.ZaltaRo::termsOfServiceUrl.name} must not be blank" }

        val lmiApiKey = configuration.lmiApiKey
        require(lmiApiKey.isNotBlank()) { "${Configuration.ZaltaRo::lmiApiKey.name} must not be blank" }

        return ZaltaRoConfigurationJson(
            termsOfServiceUrl,
            lmiApiKey,
        )
    }
}

/*
 * Moshi adapter between CallConfigurationJson and Configuration.Call that rejects a blank
 * phoneNumber in both directions. The value itself is passed through unchanged, with no format
 * check.
 */
package com.garvimex.sdk.support.core.configuration.gateways

import com.garvimex.sdk.support.core.configuration.Configuration
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

internal class CallConfigurationJsonAdapter {

    /**
     * Throws IllegalArgumentException for "" or whitespace-only numbers.
     */
    @FromJson
    fun fromJson(json: CallConfigurationJson) =
        if (json.phoneNumber.isBlank()) throw IllegalArgumentException("phoneNumber must not be blank")
        else Configuration.Call(phoneNumber = json.phoneNumber)

    /**
     * The same check applies when writing.
     */
    @ToJson
    fun toJson(configuration: Configuration.Call) =
        if (configuration.phoneNumber.isBlank()) throw IllegalArgumentException("phoneNumber must not be blank")
        else CallConfigurationJson(phoneNumber = configuration.phoneNumber)
}

/*
 * Converts between the JSON app callout shape and Configuration.AppCallout in both directions,
 * with Moshi calling the annotated methods. Each field passes through requireNotBlank whichever
 * way it goes, so a blank value never crosses the boundary.
 */
package com.garvimex.sdk.support.core.configuration.gateways

import com.garvimex.sdk.support.core.configuration.Configuration
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

internal class AppCalloutConfigurationJsonAdapter {

    private companion object {
        /**
         * Returns value unchanged or throws IllegalArgumentException naming the field; "  " counts
         * as blank.
         */
        fun requireNotBlank(value: String, name: String) =
            if (value.isBlank()) throw IllegalArgumentException("$name must not be blank")
            else value
    }

    /**
     * Fields are checked in order appName, appUrl, appStoreUrl, so the first blank one decides the
     * error message.
     */
    @FromJson
    fun fromJson(json: AppCalloutConfigurationJson) =
        Configuration.AppCallout(
            appName = requireNotBlank(json.appName, "appName"),
            appUrl = requireNotBlank(json.appUrl, "appUrl"),
            appStoreUrl = requireNotBlank(json.appStoreUrl, "appStoreUrl")
        )

    /**
     * The same checks run on output, so a blank AppCallout cannot be written.
     */
    @ToJson
    fun toJson(configuration: Configuration.AppCallout) =
        AppCalloutConfigurationJson(
            appName = requireNotBlank(configuration.appName, "appName"),
            appUrl = requireNotBlank(configuration.appUrl, "appUrl"),
            appStoreUrl = requireNotBlank(configuration.appStoreUrl, "appStoreUrl")
        )
}

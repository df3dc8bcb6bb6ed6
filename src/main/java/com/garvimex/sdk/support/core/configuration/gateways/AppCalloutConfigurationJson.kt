/*
 * Moshi-readable shape of an app callout entry, three plain strings.
 */
package com.garvimex.sdk.support.core.configuration.gateways

data class AppCalloutConfigurationJson(
        val appName: String,
        val appUrl: String,
        val appStoreUrl: String
)

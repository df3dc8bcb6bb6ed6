/*
 * Describes the support configuration read from JSON: a required call-center hours block plus four
 * optional sections for calling, chat, the "remote" section and an app callout, each left null
 * when its key is absent.
 */
package com.garvimex.sdk.support.core.configuration

import com.garvimex.sdk.support.GarviMexSupport
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi maps the JSON key "callCenterInformation" onto hours and "remote" onto zaltaRo; the other
 * keys match their property names.
 */
@JsonClass(generateAdapter = true)
data class Configuration(
    @Json(name = "callCenterInformation")
    val hours: GarviMexSupport.Hours,
    @Json(name = "call")
    val call: Call? = null,
    @Json(name = "chat")
    val chat: Chat? = null,
    @Json(name = "remote")
    val zaltaRo: ZaltaRo? = null,
    @Json(name = "appCallout")
    val appCallout: AppCallout? = null
) {
    data class Call(
        val phoneNumber: String
    )

    data class Chat(
        val buttonId: String,
        val deploymentId: String,
        val lineOfBusiness: String,
        val liveAgentPod: String,
        val organizationId: String,
        val personRecordTypeId: String,
        val recordTypeId: String
    )

    data class ZaltaRo(
        val termsOfServiceUrl: String,
        val lmiApiKey: String
    )

    data class AppCallout(
        val appName: String,
        val appUrl: String,
        val appStoreUrl: String
    )
}

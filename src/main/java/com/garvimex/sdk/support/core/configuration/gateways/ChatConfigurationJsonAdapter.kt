/*
 * Moshi adapter between ChatConfigurationJson and Configuration.Chat that checks all seven string
 * fields for blankness in both directions. The only renamed field is orgId, which maps to
 * organizationId. A blank field throws IllegalArgumentException before any object is built.
 */
package com.garvimex.sdk.support.core.configuration.gateways

import com.garvimex.sdk.support.core.configuration.Configuration
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

internal class ChatConfigurationJsonAdapter {

    private companion object {
        /**
         * Passes value through or throws IllegalArgumentException with the message "<name> must
         * not be blank".
         */
        fun requireNotBlank(value: String, name: String) =
            if (value.isBlank()) throw IllegalArgumentException("$name must not be blank")
            else value
    }

    /**
     * Arguments are evaluated top to bottom, so the first blank field in declaration order is the
     * one reported. A blank orgId is reported as "orgId".
     */
    @FromJson
    fun fromJson(json: ChatConfigurationJson) =
        Configuration.Chat(
            buttonId = requireNotBlank(json.buttonId, "buttonId"),
            deploymentId = requireNotBlank(json.deploymentId, "deploymentId"),
            lineOfBusiness = requireNotBlank(json.lineOfBusiness, "lineOfBusiness"),
            liveAgentPod = requireNotBlank(json.liveAgentPod, "liveAgentPod"),
            organizationId = requireNotBlank(json.orgId, "orgId"),
            personRecordTypeId = requireNotBlank(json.personRecordTypeId, "personRecordTypeId"),
            recordTypeId = requireNotBlank(json.recordTypeId, "recordTypeId")
        )

    /**
     * When writing, a blank organization id is reported as "organizationId", not "orgId", because
     * the name passed differs by direction.
     */
    @ToJson
    fun toJson(configuration: Configuration.Chat) =
        ChatConfigurationJson(
            buttonId = requireNotBlank(configuration.buttonId, "buttonId"),
            deploymentId = requireNotBlank(configuration.deploymentId, "deploymentId"),
            lineOfBusiness = requireNotBlank(configuration.lineOfBusiness, "lineOfBusiness"),
            liveAgentPod = requireNotBlank(configuration.liveAgentPod, "liveAgentPod"),
            orgId = requireNotBlank(configuration.organizationId, "organizationId"),
            personRecordTypeId = requireNotBlank(configuration.personRecordTypeId, "personRecordTypeId"),
            recordTypeId = requireNotBlank(configuration.recordTypeId, "recordTypeId")
        )
}

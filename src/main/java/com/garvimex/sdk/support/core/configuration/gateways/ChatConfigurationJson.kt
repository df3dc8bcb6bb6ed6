/*
 * Moshi-readable shape of a chat entry. The JSON key is orgId, while the domain model calls it
 * organizationId.
 */
package com.garvimex.sdk.support.core.configuration.gateways

data class ChatConfigurationJson(
        val buttonId: String,
        val deploymentId: String,
        val lineOfBusiness: String,
        val liveAgentPod: String,
        val orgId: String,
        val personRecordTypeId: String,
        val recordTypeId: String
)

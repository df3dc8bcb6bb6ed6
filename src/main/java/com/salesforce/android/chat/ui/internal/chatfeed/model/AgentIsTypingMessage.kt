/*
 * A typing indicator for one agent as a MultiActorMessage; its id is read from agentId on each
 * access, so it follows any reassignment.
 */
package com.salesforce.android.chat.ui.internal.chatfeed.model

import com.salesforce.android.service.common.ui.internal.messaging.MultiActorMessage
import java.util.Date

class AgentIsTypingMessage(
    var agentId: String,
    var agentName: String,
    override val timestamp: Date
) : MultiActorMessage {

    override val id: String
        get() = agentId
}

/*
 * An immutable record of an agent joining a conference, with the agent name and time.
 */
package com.salesforce.android.chat.ui.internal.chatfeed.model

import java.util.Date

data class AgentHasJoinedConferenceMessage(
    val agentName: String,
    val date: Date
)

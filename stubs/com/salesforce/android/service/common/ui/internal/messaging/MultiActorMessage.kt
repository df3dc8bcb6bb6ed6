// Stand-in for the chat SDK's chat-feed message contract (not served by any registry).
package com.salesforce.android.service.common.ui.internal.messaging

import java.util.Date

interface MultiActorMessage {
    val id: String
    val timestamp: Date
}

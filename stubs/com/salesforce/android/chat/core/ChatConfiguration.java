// Stand-in for the chat SDK's configuration (not served by any registry): org, button, deployment and
// pod, with the user data and entities sent when a session starts.
package com.salesforce.android.chat.core;

import com.salesforce.android.chat.core.model.ChatEntity;
import com.salesforce.android.chat.core.model.ChatUserData;

import java.util.Arrays;
import java.util.List;

public class ChatConfiguration {
    private final String organizationId;
    private final String buttonId;
    private final String deploymentId;
    private final String liveAgentPod;
    private final List<ChatUserData> chatUserData;
    private final List<ChatEntity> chatEntities;

    private ChatConfiguration(Builder builder) {
        organizationId = builder.organizationId;
        buttonId = builder.buttonId;
        deploymentId = builder.deploymentId;
        liveAgentPod = builder.liveAgentPod;
        chatUserData = builder.chatUserData;
        chatEntities = builder.chatEntities;
    }

    /**
     * Only the pod has a getter in this stub; the SDK's configuration also has getters for the
     * organization, button and deployment IDs, the user data and the entities.
     */
    public String getLiveAgentPod() {
        return liveAgentPod;
    }

    public static class Builder {
        private final String organizationId;
        private final String buttonId;
        private final String deploymentId;
        private final String liveAgentPod;
        private List<ChatUserData> chatUserData = List.of();
        private List<ChatEntity> chatEntities = List.of();

        public Builder(String organizationId, String buttonId, String deploymentId, String liveAgentPod) {
            this.organizationId = organizationId;
            this.buttonId = buttonId;
            this.deploymentId = deploymentId;
            this.liveAgentPod = liveAgentPod;
        }

        public Builder chatUserData(ChatUserData... data) {
            chatUserData = Arrays.asList(data);
            return this;
        }

        public Builder chatEntities(ChatEntity... entities) {
            chatEntities = Arrays.asList(entities);
            return this;
        }

        public ChatConfiguration build() {
            return new ChatConfiguration(this);
        }
    }
}

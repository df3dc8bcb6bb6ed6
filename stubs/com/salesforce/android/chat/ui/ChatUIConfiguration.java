// Stand-in for the chat SDK's UI configuration (not served by any registry).
package com.salesforce.android.chat.ui;

import com.salesforce.android.chat.core.ChatConfiguration;

public class ChatUIConfiguration {
    private final ChatConfiguration chatConfiguration;
    private final boolean defaultToMinimized;
    private final boolean disablePreChatView;

    private ChatUIConfiguration(Builder builder) {
        chatConfiguration = builder.chatConfiguration;
        defaultToMinimized = builder.defaultToMinimized;
        disablePreChatView = builder.disablePreChatView;
    }

    ChatConfiguration getChatConfiguration() {
        return chatConfiguration;
    }

    public static class Builder {
        private ChatConfiguration chatConfiguration;
        private boolean defaultToMinimized;
        private boolean disablePreChatView;

        public Builder chatConfiguration(ChatConfiguration chatConfiguration) {
            this.chatConfiguration = chatConfiguration;
            return this;
        }

        public Builder defaultToMinimized(boolean defaultToMinimized) {
            this.defaultToMinimized = defaultToMinimized;
            return this;
        }

        public Builder disablePreChatView(boolean disablePreChatView) {
            this.disablePreChatView = disablePreChatView;
            return this;
        }

        public ChatUIConfiguration build() {
            return new ChatUIConfiguration(this);
        }
    }
}

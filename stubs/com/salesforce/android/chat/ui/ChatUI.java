// Stand-in for the chat SDK's UI entry point (not served by any registry): makes a client for a
// configuration. No chat window is drawn.
package com.salesforce.android.chat.ui;

import android.content.Context;

import com.salesforce.android.service.common.utilities.control.Async;
import com.salesforce.android.service.common.utilities.control.BasicAsync;

public class ChatUI {
    private final ChatUIConfiguration configuration;

    private ChatUI(ChatUIConfiguration configuration) {
        this.configuration = configuration;
    }

    public static ChatUI configure(ChatUIConfiguration configuration) {
        return new ChatUI(configuration);
    }

    public Async<ChatUIClient> createClient(Context context) {
        BasicAsync<ChatUIClient> client = new BasicAsync<>();
        if (configuration.getChatConfiguration() == null) {
            client.setError(new IllegalStateException("No chat configuration"));
        } else {
            client.setResult(new ChatUIClient(configuration.getChatConfiguration()));
        }
        return client;
    }
}

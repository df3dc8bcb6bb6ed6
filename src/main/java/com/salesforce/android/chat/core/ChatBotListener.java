package com.salesforce.android.chat.core;

import com.salesforce.android.chat.core.model.ChatFooterMenu;
import com.salesforce.android.chat.core.model.ChatWindowButtonMenu;
import com.salesforce.android.chat.core.model.ChatWindowMenu;

/**
 * A listener to get callbacks when the Chat Bot in the chat does certain actions
 */
public interface ChatBotListener {
    /**
     * Called when the custom menu defined in a chat bot is received during a chat session
     *
     * @param chatWindowMenu the menu object that represents the custom menu
     */
    void onChatMenuReceived(ChatWindowMenu chatWindowMenu);

    /**
     * Called when the custom menu defined in a chat bot is received during a chat session
     *
     * @param chatWindowButtonMenu the menu object that represents the custom menu
     */
    void onChatButtonMenuReceived(ChatWindowButtonMenu chatWindowButtonMenu);

    /**
     * Called when the footer menu defined in a chat bot is received during a chat session
     *
     * @param chatFooterMenu the menu object that represents the footer menu
     */
    void onChatFooterMenuReceived(ChatFooterMenu chatFooterMenu);

    /**
     * Called when the chat bot transfers to an agent and then again transfers to the chat bot
     *
     * @param name Agent name of the agent that joined the chat before transferred to the bot
     */
    void onChatResumedAfterTransfer(String name);
}

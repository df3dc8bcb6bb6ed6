package com.salesforce.android.chat.core.model;

import java.util.Date;

/**
 * An interface representing a ChatWindow Menu. These are pushed from the predefined chat workflow.
 */
public interface ChatWindowMenu {
    /**
     * An interface for representing an item in a {@link com.salesforce.android.chat.core.model.ChatWindowMenu}
     */
    interface MenuItem {
        /**
         * @return - A 0 indexed order of this menu item in a list of menu items.
         */
        public int getIndex();

        /**
         * @return - The label to display on the button
         */
        public String getLabel();

        /**
         * @return - This is the value to empower the agent side of the chat session
         */
        public String getValue();
    }

    /**
     * @return The time the chat window menu was pushed
     */
    Date getTimestamp();

    /**
     * @return A message from the LiveAgent
     */
    String getHeaderText();

    /**
     * @return A list of Chat Window Menu Items
     */
    MenuItem[] getMenuItems();
}

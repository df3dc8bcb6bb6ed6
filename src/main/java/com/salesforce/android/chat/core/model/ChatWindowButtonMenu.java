package com.salesforce.android.chat.core.model;

/**
 * An interface representing a ChatWindowButtonMenu. These are pushed from the predefined chat workflow.
 */
public interface ChatWindowButtonMenu {
    /**
     * @exclude
     */
    interface Button {
        /**
         * The text for the button presented
         */
        String getLabel();

        /**
         * An index used for ordering the position relative to other buttons
         */
        int getIndex();
    }

    /**
     * A list of {@link Button} items to display in a chat menu during a chat session
     */
    Button[] getButtons();
}

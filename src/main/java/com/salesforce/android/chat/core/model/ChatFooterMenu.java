package com.salesforce.android.chat.core.model;

/**
 * Often, chat agents will want to place a menu of options at the end of a chat transcript.
 */
public interface ChatFooterMenu {
    /**
     * Represents an option to place in a chat menu
     */
    interface MenuItem {
        /**
         * The text to display in the chat chat transcript
         */
        String getText();

        /**
         * Used to group similar dialogs
         */
        String getDialogId();

        /**
         * An order value to display a menu on the transcript view
         */
        int getIndex();
    }

    /**
     * Return a list of items to display in the chat footer menu
     */
    MenuItem[] getMenuItems();
}

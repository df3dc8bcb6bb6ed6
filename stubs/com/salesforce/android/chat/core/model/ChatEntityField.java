// Stand-in for the chat SDK's entity field (not served by any registry): maps user data onto a field
// of a record, with the find / exact-match / create flags.
package com.salesforce.android.chat.core.model;

public class ChatEntityField {
    private final String fieldName;
    private final ChatUserData chatUserData;
    private final boolean doFind;
    private final boolean isExactMatch;
    private final boolean doCreate;

    ChatEntityField(String fieldName, ChatUserData chatUserData, Builder builder) {
        this.fieldName = fieldName;
        this.chatUserData = chatUserData;
        doFind = builder.doFind;
        isExactMatch = builder.isExactMatch;
        doCreate = builder.doCreate;
    }

    public String getSalesforceObjectFieldName() {
        return fieldName;
    }

    public static class Builder {
        private boolean doFind;
        private boolean isExactMatch;
        private boolean doCreate;

        public Builder doFind(boolean doFind) {
            this.doFind = doFind;
            return this;
        }

        public Builder isExactMatch(boolean isExactMatch) {
            this.isExactMatch = isExactMatch;
            return this;
        }

        public Builder doCreate(boolean doCreate) {
            this.doCreate = doCreate;
            return this;
        }

        public ChatEntityField build(String fieldName, ChatUserData chatUserData) {
            return new ChatEntityField(fieldName, chatUserData, this);
        }
    }
}

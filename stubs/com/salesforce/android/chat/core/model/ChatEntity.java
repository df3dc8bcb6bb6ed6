// Stand-in for the chat SDK's entity (not served by any registry): a record to find or create for the
// chat, its fields and its links.
package com.salesforce.android.chat.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub has no getters for the entity's values; the SDK's ChatEntity exposes its object name,
 * its flags, its links and its fields.
 */
public class ChatEntity {
    private final String salesforceObjectName;
    private final boolean showOnCreate;
    private final String linkToTranscriptField;
    private final String linkedSalesforceObjectName;
    private final String linkedSalesforceObjectFieldName;
    private final List<ChatEntityField> fields;

    private ChatEntity(String salesforceObjectName, Builder builder) {
        this.salesforceObjectName = salesforceObjectName;
        showOnCreate = builder.showOnCreate;
        linkToTranscriptField = builder.linkToTranscriptField;
        linkedSalesforceObjectName = builder.linkedSalesforceObjectName;
        linkedSalesforceObjectFieldName = builder.linkedSalesforceObjectFieldName;
        fields = new ArrayList<>(builder.fields);
    }

    public static class Builder {
        private boolean showOnCreate;
        private String linkToTranscriptField;
        private String linkedSalesforceObjectName;
        private String linkedSalesforceObjectFieldName;
        private final List<ChatEntityField> fields = new ArrayList<>();

        public Builder showOnCreate(boolean showOnCreate) {
            this.showOnCreate = showOnCreate;
            return this;
        }

        public Builder linkToTranscriptField(String transcriptFieldName) {
            linkToTranscriptField = transcriptFieldName;
            return this;
        }

        public Builder linkToAnotherSalesforceObject(String objectName, String fieldName) {
            linkedSalesforceObjectName = objectName;
            linkedSalesforceObjectFieldName = fieldName;
            return this;
        }

        public Builder addChatEntityField(ChatEntityField field) {
            fields.add(field);
            return this;
        }

        public ChatEntity build(String salesforceObjectName) {
            return new ChatEntity(salesforceObjectName, this);
        }
    }
}

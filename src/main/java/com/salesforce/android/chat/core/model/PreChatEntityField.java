package com.salesforce.android.chat.core.model;

/**
 * A pre chat entity field.
 *
 * @deprecated Please use {@link ChatEntityField}.
 */
@Deprecated
public class PreChatEntityField extends ChatEntityField {

    /**
     * To create a {@link PreChatEntityField} please use {@link PreChatEntityField.Builder}
     */
    PreChatEntityField(String entityName, String fieldName, Builder builder) {
        // The field name is wrapped in a ChatUserData, and the find, create and exact-match
        // settings all come from the inner ChatEntityField builder.
        super(entityName, new ChatUserData(fieldName), builder.mBuilder);
    }

    /**
     * Same value as getSalesforceObjectFieldName; prefer that getter.
     */
    @Deprecated
    public String getName() {
        return getSalesforceObjectFieldName();
    }

    /**
     * A builder class for create a pre chat entity field
     *
     * @deprecated Please use {@link ChatEntityField.Builder}.
     */
    @Deprecated
    public static class Builder {
        /**
         * Every setter forwards to this single inner builder and returns this, so calls can be
         * chained before build.
         */
        private final ChatEntityField.Builder mBuilder = new ChatEntityField.Builder();

        /**
         * {@link PreChatEntityField} find
         */
        public Builder doFind(Boolean isFind) {
            mBuilder.doFind(isFind);
            return this;
        }

        /**
         * {@link PreChatEntityField} create
         */
        public Builder doCreate(boolean doCreate) {
            mBuilder.doCreate(doCreate);
            return this;
        }

        /**
         * {@link PreChatEntityField} is exact
         */
        public Builder isExactMatch(Boolean exactMatch) {
            mBuilder.isExactMatch(exactMatch);
            return this;
        }

        /**
         * Builds a {@link PreChatEntityField}
         *
         * @param entityName represents the entity name for this field
         * @param fieldName  field name
         * @return a {@link PreChatEntityField} instance
         */
        public PreChatEntityField build(String entityName, String fieldName) {
            return new PreChatEntityField(entityName, fieldName, this);
        }
    }
}

package com.salesforce.android.chat.core.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.regex.Pattern;

/**
 *  A way for developers to specify one or more Java regular expressions that they
 *  would like the server to match.  Depending on the rule setup, the server can be
 *  configured to block the message or scrub the sensitive information (credit card,
 *  social security numbers, etc.). When the message is sent, the server will send
 *  an associated rule identifier back in the same json object to the agent.
 */
public interface SensitiveDataRule
{
    /**
     * Identifies the action a rule should perform.
     */
    @Retention(RetentionPolicy.CLASS)
    @interface Action {}
    /**
     * The regex indicates that all matching items should be removed from the message.
     */
    String ACTION_REMOVE = "Remove";
    /**
     * The regex indicates that all maching items should be replaced with a {@link #getReplacement()} value.
     */
    String ACTION_REPLACE = "Replace";


   /**
    * @return The name of this rule if any otherwise this will be null
    */
    String getName();

    /**
     * @return The normal Java regular expression as passed in via configuration API and sent to the LiveAgent pods
     */
    Pattern[] getPatterns();

    /**
    * @return Get the ID of this regular expression.
    */
    String getId();

    /**
     * @return The action for this rule, Remove or Replace.
     */
    String getAction();

    /**
     *  The String to be used as a replacement for the value identified by the the regular expression.
     *  This string may be null, so the agent UI will need to be modified to support a null or empty string.
     */
    String getReplacement();
}

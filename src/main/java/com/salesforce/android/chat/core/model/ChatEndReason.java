package com.salesforce.android.chat.core.model;

/**
 * Only EndedByAgent and EndedByClient are expected endings; NetworkError may not end the session
 * at all.
 */
public enum ChatEndReason {
    /** Expected */
    EndedByAgent,
    /** Expected */
    EndedByClient,
    /** Unexpected */
    NoAgentsAvailable,
    /** Unexpected - possible application exit */
    LiveAgentTimeout,
    /** Warning - This may not be a terminal state */
    NetworkError,
    /** Unexpected - Resolution uncertain - Notify user and exit application */
    VerificationError,
    /** Unexpected/Unrecoverable - No context possible notify user and exit application */
    Unknown
}

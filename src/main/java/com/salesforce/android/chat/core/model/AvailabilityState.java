package com.salesforce.android.chat.core.model;

/**
 * Representation of when and what the chat availability is set to
 */
public interface AvailabilityState {
    /**
     * Status indicates if agents are available or not. If no agents are
     * available, then a request to initiate a chat session results in a
     * queue status.
     *
     */
    enum Status {
        NoAgentsAvailable, // No agents for this request are available
        AgentsAvailable,   // A valid agent is available
        /**
         * Callers should not read Unknown as a lack of agents; it only means no availability
         * request has answered yet.
         */
        Unknown            // This is used for the case where no availability state has been requested yet. Be warned using this as this is not part of any specification.
    }

    /**
     * Status for the current request
     */
    Status getStatus();

    /**
     * Live Agent pod information
     */
    String getLiveAgentPod();

    /**
     * Estimated time in seconds agents will take to answer
     */
    Integer getEstimatedWaitTime();
}

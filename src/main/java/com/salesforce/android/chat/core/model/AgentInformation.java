package com.salesforce.android.chat.core.model;

/**
 * Information about a LiveAgent to which a LiveChat Visitor is connected to.
 */
public interface AgentInformation {
	/**
	 * @return The id of the LiveAgent the visitor is chatting with.
	 */
	String getAgentId();

	/**
	 * @return The name of the LiveAgent the visitor is chatting with
	 */
	String getAgentName();

	/**
	 * The entity which the Visitor is chatting with can be ChatBot or Live Agent.
	 *
	 * @return True if ChatBot
	 */
	boolean isChatBot();

	/**
	 * Indicates whether or not the visitor can see what an agent is typing prior to being sent.
	 *
	 * @return true if the visitor can see the text as the agent is typing.
	 */
	boolean isSneakPeekEnabled();
}

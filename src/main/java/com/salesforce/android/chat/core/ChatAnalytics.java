package com.salesforce.android.chat.core;

/**
 * Defines Analytics keys for tracking and monitoring various events throughout the SDK.
 */
public class ChatAnalytics {
    /**
     * Every key below is built from this prefix, so changing it renames every key at once. Each
     * key is a compile-time constant that Java copies into the classes that use it, so those
     * classes must be recompiled after any change here.
     */
    private static final String PREFIX = "CHAT_";

    // DATA
    public static final String DATA_CURRENT_LIFECYCLE_STATE = PREFIX + "DATA_CURRENT_LIFECYCLE_STATE";
    /**
     * Holds the state that was current before a lifecycle change, so one event can report both
     * ends of the transition along with the current-state key above.
     */
    public static final String DATA_PREVIOUS_LIFECYCLE_STATE = PREFIX + "DATA_PREVIOUS_LIFECYCLE_STATE";
    /**
     * The queue wait time and position keys are separate because a queue update may carry a new
     * position, a new estimated wait time, or both.
     */
    public static final String DATA_QUEUE_ESTIMATED_WAIT_TIME = PREFIX + "DATA_QUEUE_ESTIMATED_WAIT_TIME";
    public static final String DATA_QUEUE_POSITION = PREFIX + "DATA_QUEUE_POSITION";
    /**
     * Carries the error detail that goes with RESPONSE_ERROR events.
     */
    public static final String DATA_ERROR = PREFIX + "DATA_ERROR";
    public static final String DATA_END_REASON = PREFIX + "DATA_END_REASON";
    /**
     * Live agent session and pod keys describe which pod this deployment is connected to, which
     * may differ from the pod that was assumed.
     */
    public static final String DATA_LIVE_AGENT_SESSION_ID = PREFIX + "DATA_LIVE_AGENT_SESSION_ID";
    public static final String DATA_LIVE_AGENT_POD = PREFIX + "DATA_LIVE_AGENT_POD";
    public static final String DATA_ORGANIZATION_ID = PREFIX + "DATA_ORGANIZATION_ID";
    public static final String DATA_DEPLOYMENT_ID = PREFIX + "DATA_DEPLOYMENT_ID";
    /**
     * The stored value is "CHAT_DATA_IS_CHATBOT", without the underscore that appears in the field
     * name. Keep this value if the field is renamed, or data recorded under the old key will no
     * longer match.
     */
    public static final String DATA_IS_CHAT_BOT = PREFIX + "DATA_IS_CHATBOT";
    public static final String DATA_BUTTON_ID = PREFIX + "DATA_BUTTON_ID";
    public static final String DATA_AGENT_ID = PREFIX + "DATA_AGENT_ID";
    public static final String DATA_AGENT_NAME = PREFIX + "DATA_AGENT_NAME";
    public static final String DATA_TIMESTAMP = PREFIX + "DATA_TIMESTAMP";

    // USER_ACTION
    /*
     * Client Initialization
     */
    public static final String USER_INITIALIZE_CLIENT = PREFIX + "USER_INITIALIZE_CLIENT";

    /*
     * User End Session
     */
    public static final String USER_END_SESSION = PREFIX + "USER_END_SESSION";

    /*
     * User Chat Message
     */
    public static final String USER_SEND_MESSAGE = PREFIX + "USER_SEND_MESSAGE";

    /*
     * User is Typing
     * */
    public static final String USER_IS_TYPING = PREFIX + "USER_IS_TYPING";

    /*
     * User has Finished Typing
     * */

    public static final String USER_HAS_FINISHED_TYPING = PREFIX + "USER_HAS_FINISHED_TYPING";


    /*
     * User Initiated File Transfer Upload
     */
    public static final String USER_FILE_TRANSFER_UPLOAD_INITIATED= PREFIX + "USER_FILE_TRANSFER_UPLOAD_INITIATED";

    // RESPONSE_MESSAGE
    /*
     * Client Initialized Response
     *
     * The State Model on launch, before the user has selected any initial launch state.
     */
    public static final String RESPONSE_INITIALIZED_CLIENT = PREFIX + "RESPONSE_INITIALIZED_CLIENT";

    /*
     * Session Created Response
     *
     * This state occurs after the initial launch state and the session has then been successfully created.
     */
    public static final String RESPONSE_SESSION_CREATED = PREFIX + "RESPONSE_SESSION_CREATED";

    /*
     * Session Ended Response
     *
     * Occurs when a the live agent requests the end of a live chat session
     */
    public static final String RESPONSE_SESSION_ENDED = PREFIX + "RESPONSE_SESSION_ENDED";

    /*
     * Life Cycle State Updated
     *
     * State change which occurs when the life cycle state is updated
     */
    public static final String RESPONSE_LIFECYCLE_CHANGE = PREFIX + "RESPONSE_LIFECYCLE_CHANGE";

    /*
     * Error Happened
     *
     * Error handling. These errors will be accompanied by accessor to the error message
     */
    public static final String RESPONSE_ERROR = PREFIX + "RESPONSE_ERROR";

    /*
     * Response: Agent Joined
     *
     * Occurs when a live agent has joined the chat session
     */
    public static final String RESPONSE_AGENT_JOINED = PREFIX + "RESPONSE_AGENT_JOINED";

    /*
     * Response: Agent is Typing
     *
     * Occurs when a live agent has started typing a response to the end user
     */
    public static final String RESPONSE_AGENT_IS_TYPING = PREFIX + "RESPONSE_AGENT_IS_TYPING";

    /*
     * Response: Agent has Finished Typing
     *
     * Occurs when a live agent has stopped typing a response to the end user
     */
    public static final String RESPONSE_AGENT_HAS_FINISHED_TYPING = PREFIX + "RESPONSE_AGENT_HAS_FINISHED_TYPING";

    /*
     * Response: Agent Request File Transfer
     *
     * Occurs when a live agent has sent a file transfer request to the end user
     */
    public static final String RESPONSE_AGENT_REQUEST_FILE_TRANSFER = PREFIX + "RESPONSE_AGENT_REQUEST_FILE_TRANSFER";

    /*
     * Response: Agent Cancel File Transfer
     *
     * Occurs when a live agent has cancelled a file transfer request
     */
    public static final String RESPONSE_AGENT_CANCEL_FILE_TRANSFER = PREFIX + "RESPONSE_AGENT_CANCEL_FILE_TRANSFER";

    /*
     * Response: File Transfer Uploaded Successfully
     *
     * Occurs when a file upload was uploaded successfully from the file transfer request
     */
    public static final String RESPONSE_FILE_TRANSFER_COMPLETE = PREFIX + "RESPONSE_FILE_TRANSFER_COMPLETE";

    /*
     * Response: File Transfer Failed
     *
     * Occurs when a a file upload was cancelled or unsuccessful
     */
    public static final String RESPONSE_FILE_TRANSFER_FAILED = PREFIX + "RESPONSE_FILE_TRANSFER_FAILED";

    /*
     * Response: Message Sent
     *
     * State is updated when a sent message was received by the server
     */
    public static final String RESPONSE_MESSAGE_SENT = PREFIX + "RESPONSE_MESSAGE_SENT";

    /*
     * Response: Message Received
     *
     * State is updated when an agent message was received
     */
    public static final String RESPONSE_MESSAGE_RECEIVED = PREFIX + "RESPONSE_MESSAGE_RECEIVED";


    /*
     * Response: ChatBot Joined
     *
     * Occurs right after queue join.
     */
    public static final String RESPONSE_CHATBOT_JOINED = PREFIX + "RESPONSE_CHATBOT_JOINED";

    /*
     * Response: Queue Position
     *
     * Occurs when there is a new queue position and/or estimated wait time
     */
    public static final String RESPONSE_QUEUE_POSITION = PREFIX + "RESPONSE_QUEUE_POSITION";

    /*
     * Response: Transferred to Agent Successfully
     */
    public static final String RESPONSE_CHATBOT_TRANSFERRED_AGENT = PREFIX + "RESPONSE_CHATBOT_TRANSFERRED_AGENT";

    // From agent transferred to agent
    public static final String RESPONSE_AGENT_TRANSFERRED_AGENT = PREFIX + "RESPONSE_AGENT_TRANSFERRED_AGENT";

    // Agent Joined Conference
    public static final String RESPONSE_AGENT_JOINED_CONFERENCE = PREFIX + "RESPONSE_AGENT_JOINED_CONFERENCE";

    // Agent Left Conference
    public static final String RESPONSE_AGENT_LEFT_CONFERENCE = PREFIX + "RESPONSE_AGENT_LEFT_CONFERENCE";

    // FILE TRANSFER
    public static final String FILE_TRANSFER_STATUS = PREFIX + "FILE_TRANSFER_STATUS";
    /**
     * The file transfer type and byte count describe the file attached to a transfer, alongside
     * FILE_TRANSFER_STATUS.
     */
    public static final String FILE_TRANSFER_TYPE = PREFIX + "FILE_TRANSFER_TYPE";
    public static final String FILE_TRANSFER_BYTES = PREFIX + "FILE_TRANSFER_BYTES";
}

package com.mivilin.rescuesdk.internal.session.init;

/**
 * The server's answer to a session request: where and under which id the session runs. A
 * websocket URL, when present, selects the websocket transport instead of the gateway.
 */
public class SessionDescriptor {
    private String sessionId;
    private String gateway;
    private String websocketUrl;
    private String surveyUrl;

    public String getSessionId() {
        return sessionId;
    }

    /**
     * "host:port" of the gateway the session connects to.
     */
    public String getGateway() {
        return gateway;
    }

    public String getWebsocketUrl() {
        return websocketUrl;
    }

    /**
     * Page of the customer survey shown after the session, or null.
     */
    public String getSurveyUrl() {
        return surveyUrl;
    }
}

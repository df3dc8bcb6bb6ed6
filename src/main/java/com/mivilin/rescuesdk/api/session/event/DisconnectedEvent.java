package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

/**
 * Last event of a session. The survey URL is null when no customer survey was set up.
 */
public class DisconnectedEvent extends ConnectionInactiveEvent {
    private final String surveyUrl;

    public DisconnectedEvent(Session session) {
        this(session, null);
    }

    public DisconnectedEvent(Session session, String surveyUrl) {
        super(session);
        this.surveyUrl = surveyUrl;
    }

    public String getSurveyUrl() {
        return surveyUrl;
    }
}

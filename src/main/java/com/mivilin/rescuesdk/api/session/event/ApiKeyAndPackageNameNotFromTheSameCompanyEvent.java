/*
 * Adds nothing to ConnectionErrorEvent; its class alone marks this ending reason, and getError
 * gives the cause.
 */
package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

public class ApiKeyAndPackageNameNotFromTheSameCompanyEvent extends ConnectionErrorEvent {
    public ApiKeyAndPackageNameNotFromTheSameCompanyEvent(Session session, Throwable error) {
        super(session, error);
    }
}

/*
 * Carries only session and cause inherited from ConnectionErrorEvent; subscribers recognise this
 * reason by class.
 */
package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

public class PinCodeAndApiKeyNotFromTheSameCompanyEvent extends ConnectionErrorEvent {
    public PinCodeAndApiKeyNotFromTheSameCompanyEvent(Session session, Throwable error) {
        super(session, error);
    }
}

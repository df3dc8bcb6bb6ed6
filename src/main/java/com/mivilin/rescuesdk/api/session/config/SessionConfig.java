package com.mivilin.rescuesdk.api.session.config;

import com.mivilin.rescuesdk.internal.session.SessionConfigInternal;

/**
 * Says which session to join: built from the PIN code the technician gave.
 */
public abstract class SessionConfig {

    public static SessionConfig createWithPinCode(String pinCode) {
        return SessionConfigInternal.createWithPinCode(pinCode);
    }
}

package com.mivilin.rescuesdk.internal.session;

/**
 * A failure to set up the session's connection.
 */
public class ConnectException extends Exception {
    private static final long serialVersionUID = 1L;

    ConnectException() {
        super();
    }
}

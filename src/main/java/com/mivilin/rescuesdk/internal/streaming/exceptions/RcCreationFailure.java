package com.mivilin.rescuesdk.internal.streaming.exceptions;

/**
 * A remote-control part cannot be created on this device or in this state.
 */
public class RcCreationFailure extends Exception {
    public RcCreationFailure(String message) {
        super(message);
    }
}

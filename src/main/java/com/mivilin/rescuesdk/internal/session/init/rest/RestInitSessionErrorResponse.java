package com.mivilin.rescuesdk.internal.session.init.rest;

/**
 * Body of a refused session request: the error's name, e.g. "InvalidPinCode".
 */
public class RestInitSessionErrorResponse {
    private String error;

    public String getError() {
        return error;
    }
}

/*
 * Builds a session request from the session type, the component's package name and an optional
 * customer name, then lets a subclass add the fields that name the session.
 */
package com.mivilin.rescuesdk.internal.session.init;

import com.mivilin.rescuesdk.internal.app.ComponentInfo;

import java.io.Serializable;

/**
 * Builds the descriptor request for one way of naming the session (PIN code, channel, ...).
 */
public abstract class SessionRequestFactory implements Serializable {
    private String customerName;

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public SessionRequest create(String sessionType, ComponentInfo componentInfo) {
        SessionRequest request = new SessionRequest();
        request.put("sessionType", sessionType);
        request.put("packageName", componentInfo.getPackageName());
        // A customer name that was never set stays null, and put drops null values, so the key is
        // then left out of the body.
        request.put("customerName", customerName);
        addIdentity(request);
        return request;
    }

    protected abstract void addIdentity(SessionRequest request);
}

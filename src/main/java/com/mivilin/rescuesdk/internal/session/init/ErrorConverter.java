/*
 * Reads the error body of a refused session request, builds an event class name from its error
 * string, and dispatches an instance of that class, or a general error, on the bus.
 */
package com.mivilin.rescuesdk.internal.session.init;

import com.google.inject.Inject;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.session.Session;
import com.mivilin.rescuesdk.api.session.event.ConnectionErrorEvent;
import com.mivilin.rescuesdk.api.session.event.GeneralErrorEvent;
import com.mivilin.rescuesdk.internal.session.RetrofitAdapter;
import com.mivilin.rescuesdk.internal.session.SessionImpl;
import com.mivilin.rescuesdk.internal.session.init.rest.RestInitSessionErrorResponse;

import java.io.IOException;
import java.lang.annotation.Annotation;

import retrofit2.Response;

/**
 * Turns a refused session request into the connection error event its error name stands for:
 * "InvalidPinCode" gives InvalidPinCodeEvent, and so on. Unknown names give GeneralErrorEvent.
 */
public class ErrorConverter {
    private static final String EVENT_PACKAGE = "com.mivilin.rescuesdk.api.session.event.";

    private final EventDispatcher bus;
    private final Session session;

    @Inject
    public ErrorConverter(EventDispatcher bus, SessionImpl session) {
        this.bus = bus;
        this.session = session;
    }

    /**
     * Throws if the error body cannot be read.
     */
    public void convert(RetrofitAdapter retrofitAdapter, Response<?> response) throws IOException {
        RestInitSessionErrorResponse body = retrofitAdapter
                .responseBodyConverter(RestInitSessionErrorResponse.class, new Annotation[0])
                .convert(response.errorBody());
        // A null body from the converter leaves the name null, which leads to GeneralErrorEvent.
        String name = body == null ? null : body.getError();
        // The wrapped IOException carries the status and the name, e.g. "Session request refused:
        // 403 InvalidPinCode"; a null name prints as "null".
        bus.dispatch(toEvent(name, new IOException("Session request refused: " + response.code() + " " + name)));
    }

    private ConnectionErrorEvent toEvent(String name, Throwable error) {
        // Only names made of letters are tried, so the built class name always lies directly in
        // the event package; "InvalidPinCode" loads EVENT_PACKAGE + "InvalidPinCodeEvent".
        if (name != null && name.matches("[A-Za-z]+")) {
            try {
                Class<?> eventClass = Class.forName(EVENT_PACKAGE + name + "Event");
                // A class that exists but is not a ConnectionErrorEvent is skipped, as is one
                // without a public (Session, Throwable) constructor, which getConstructor reports
                // as NoSuchMethodException.
                if (ConnectionErrorEvent.class.isAssignableFrom(eventClass)) {
                    return (ConnectionErrorEvent) eventClass.getConstructor(Session.class, Throwable.class)
                            .newInstance(session, error);
                }
            } catch (ReflectiveOperationException ignored) {
                // Not an error the SDK knows.
            }
        }
        // Fallback for null, non-letter, unknown or unusable names.
        return new GeneralErrorEvent(session, error);
    }
}

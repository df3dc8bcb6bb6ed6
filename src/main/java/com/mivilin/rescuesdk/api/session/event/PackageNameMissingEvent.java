/*
 * Connection error subtype with no extra fields; the reason is encoded in the type itself.
 */
package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

public class PackageNameMissingEvent extends ConnectionErrorEvent {
    public PackageNameMissingEvent(Session session, Throwable error) {
        super(session, error);
    }
}

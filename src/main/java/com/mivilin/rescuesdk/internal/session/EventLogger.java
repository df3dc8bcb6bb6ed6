/*
 * Empty package-private class with no members and no behaviour.
 */
package com.mivilin.rescuesdk.internal.session;

class EventLogger {
}

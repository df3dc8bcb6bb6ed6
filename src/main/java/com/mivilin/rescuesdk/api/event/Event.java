package com.mivilin.rescuesdk.api.event;

/**
 * Base of everything dispatched on a session's event bus.
 */
public class Event {
}

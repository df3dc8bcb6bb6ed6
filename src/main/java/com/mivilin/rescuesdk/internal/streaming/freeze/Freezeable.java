package com.mivilin.rescuesdk.internal.streaming.freeze;

/**
 * Something whose picture can be held still for the technician.
 */
public interface Freezeable {
    void freeze();

    void unfreeze();
}

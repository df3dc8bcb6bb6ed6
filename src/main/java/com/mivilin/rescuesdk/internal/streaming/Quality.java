package com.mivilin.rescuesdk.internal.streaming;

/**
 * Screen streaming quality the technician asks for; MONO is the dial-up one.
 */
public enum Quality {
    MONO, LOW, MED, HIGH;

    /**
     * The quality used when the host asks for AUTO or sends none.
     */
    public static Quality DEFAULT() {
        return HIGH;
    }
}

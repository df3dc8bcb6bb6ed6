/*
 * Serializable holder for the PIN code string a private-code session request sends.
 */
package com.mivilin.rescuesdk.internal.session.config;

import java.io.Serializable;

public final class PinCode implements Serializable {
    private final String value;

    public PinCode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

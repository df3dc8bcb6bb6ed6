// Stand-in for the chat SDK's argument checks (not served by any registry).
package com.salesforce.android.service.common.utilities.validation;

public final class Arguments {
    private Arguments() {
    }

    public static <T> T checkNotNull(T value, String message) {
        if (value == null) throw new NullPointerException(message);
        return value;
    }
}

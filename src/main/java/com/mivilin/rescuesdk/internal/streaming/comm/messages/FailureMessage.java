/*
 * Builds a two-line text failure reply: a fixed FAIL line, then a one-line reason code. Instances
 * come only from the two static factories, so the reason is always one of the two private
 * constants. Equality and hashing compare only that reason, so two messages made by the same
 * factory are equal.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.messages;

import java.io.IOException;
import java.io.OutputStreamWriter;

public class FailureMessage implements WritableMessage {
    /**
     * Already ends in a newline, so whatever is written after it starts on its own line.
     */
    public static final String FAIL = "FAIL\n";

    private static final String FAIL_RC_INVALID = "4";
    private static final String FAIL_INTERNAL_ERROR = "8";

    private String reasonLine1;

    private FailureMessage(String reasonLine1) {
        this.reasonLine1 = reasonLine1;
    }

    static public FailureMessage createInvalidRcTypeMessage() {
        return new FailureMessage(FAIL_RC_INVALID);
    }

    static public FailureMessage createInternalErrorMessage() {
        return new FailureMessage(FAIL_INTERNAL_ERROR);
    }

    @Override
    public void write(OutputStreamWriter writer) throws IOException {
        writer.write(FAIL);
        // The reason code forms the second line, and the explicit newline written next closes it.
        writer.write(reasonLine1);
        writer.write("\n");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        FailureMessage that = (FailureMessage)o;

        // Null-tolerant comparison of the reason, although the factories never pass null.
        return reasonLine1 != null ? reasonLine1.equals(that.reasonLine1) :
               that.reasonLine1 == null;
    }

    @Override
    public int hashCode() {
        return reasonLine1 != null ? reasonLine1.hashCode() : 0;
    }
}

/*
 * Contract for messages that write themselves as text onto a character writer the caller supplies.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.messages;

import java.io.IOException;
import java.io.OutputStreamWriter;

public interface WritableMessage {
    public void write(OutputStreamWriter writer) throws IOException;
}

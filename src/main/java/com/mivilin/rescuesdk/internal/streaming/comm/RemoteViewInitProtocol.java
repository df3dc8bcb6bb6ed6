/*
 * Contract for a remote view handshake: refuse the stream, or negotiate its options.
 */
package com.mivilin.rescuesdk.internal.streaming.comm;

import java.io.IOException;

public interface RemoteViewInitProtocol {
    void sendDeniedMessage() throws IOException;
    Options negotiateOptions()  throws IOException;
}

/*
 * Negotiates remote-control options over a Connection. Supported options can be added before
 * reading; readAndSendUnsupportedOptions parses the peer's list and replies; registered listeners
 * receive the resulting Options.
 */
package com.mivilin.rescuesdk.internal.streaming.comm;

import com.mivilin.rescuesdk.internal.comm.Connection;
import com.mivilin.rescuesdk.internal.streaming.OptionsParsedListener;

public interface OptionHandler {

    Options getOptions();

    void addSupportedOptions(RcOption... options);

    boolean readAndSendUnsupportedOptions(Connection connection);

    void addOptionsParsedListener(OptionsParsedListener optionsParsedListener);

    void removeOptionsParsedListener(OptionsParsedListener optionsParsedListener);
}

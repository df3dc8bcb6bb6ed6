/*
 * Callback that receives the options once they have been parsed.
 */
package com.mivilin.rescuesdk.internal.streaming;

import com.mivilin.rescuesdk.internal.streaming.comm.Options;

public interface OptionsParsedListener {
    void onOptionsParsed(Options options);
}

// Stand-in for the vendored media client library (com.mivilin.mediaclientlibjava, not served by a registry).
package com.mivilin.mediaclientlibjava;

import org.webrtc_lmi.VideoFrame;

/** Takes captured frames, e.g. the session's video sender. */
public interface IVideoFrameSink {
    void OnFrame(VideoFrame frame);
}

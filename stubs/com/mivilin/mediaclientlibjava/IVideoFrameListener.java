// Stand-in for the vendored media client library (com.mivilin.mediaclientlibjava, not served by a registry).
package com.mivilin.mediaclientlibjava;

import org.webrtc_lmi.VideoFrame;

/** Receives frames of a named stream for rendering. */
public interface IVideoFrameListener {
    void OnFrame(VideoFrame frame, String streamName);
}

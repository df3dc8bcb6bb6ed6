// Stand-in for the vendored media client library (com.mivilin.mediaclientlibjava, not served by a registry).
package com.mivilin.mediaclientlibjava;

/** Told which sink captured frames go to while the session sends video; null when it stops. */
public interface IVideoCaptureListener {
    void onVideoFrameSinkChange(IVideoFrameSink sink);
}

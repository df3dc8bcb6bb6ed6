// Stand-in for the vendored media client library (com.mivilin.mediaclientlibjava, not served by a registry).
package com.mivilin.mediaclientlibjava;

public interface MediaClientLib {
    MediaSession createMSMMediaSession(Network network, String features, AudioOptions audioOptions, String name);

    void release();
}

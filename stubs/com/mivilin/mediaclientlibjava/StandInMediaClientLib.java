// Stand-in for the vendored media client library (com.mivilin.mediaclientlibjava, not served by a registry).
// The engine itself is not rebuilt: this library only makes StandInMediaSession objects.
package com.mivilin.mediaclientlibjava;

import java.util.ArrayList;
import java.util.List;

class StandInMediaClientLib implements MediaClientLib {
    private final List<MediaSession> sessions = new ArrayList<>();

    @Override
    public synchronized MediaSession createMSMMediaSession(Network network, String features, AudioOptions audioOptions, String name) {
        MediaSession session = new StandInMediaSession(network, name);
        sessions.add(session);
        return session;
    }

    @Override
    public synchronized void release() {
        for (MediaSession session : sessions) {
            session.release();
        }
        sessions.clear();
    }
}

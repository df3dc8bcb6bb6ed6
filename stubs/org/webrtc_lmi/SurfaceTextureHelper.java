// Stand-in for the vendored WebRTC fork's SurfaceTextureHelper (org.webrtc_lmi): it owns the named
// thread that camera frames are produced on; there is no GL texture.
package org.webrtc_lmi;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class SurfaceTextureHelper {
    private final ScheduledExecutorService thread;

    private SurfaceTextureHelper(String threadName) {
        thread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, threadName);
            t.setDaemon(true);
            return t;
        });
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    public ScheduledExecutorService getThread() {
        return thread;
    }
}

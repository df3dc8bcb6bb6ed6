// Stand-in for the vendored WebRTC fork's EGL wrapper (org.webrtc_lmi, not served by a registry):
// a plain holder of a context object; no EGL surface is made.
package org.webrtc_lmi;

public class EglBase {
    public static class Context {
    }

    private final Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}

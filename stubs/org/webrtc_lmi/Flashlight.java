// Stand-in for the vendored WebRTC fork's torch control (org.webrtc_lmi).
package org.webrtc_lmi;

public interface Flashlight {
    /**
     * @return true if the torch is now in the requested state
     */
    boolean setFlashlight(boolean on);
}

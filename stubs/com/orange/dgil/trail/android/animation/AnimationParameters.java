// Stand-in for the trail drawing library (com.orange.dgil.trail, not served by a registry) that the
// system-overlay whiteboard draws its pencil strokes with.
package com.orange.dgil.trail.android.animation;

public class AnimationParameters {
    private int startDelayMs;
    private int durationMs;

    public void setTimeProperties(int startDelayMs, int durationMs) {
        this.startDelayMs = startDelayMs;
        this.durationMs = durationMs;
    }

    public int getStartDelayMs() {
        return startDelayMs;
    }

    public int getDurationMs() {
        return durationMs;
    }
}

// Stand-in for the trail drawing library (com.orange.dgil.trail, not served by a registry) that the
// system-overlay whiteboard draws its pencil strokes with.
package com.orange.dgil.trail.android;

public class TrailOptions {
    private final QuillParameters quillParameters = new QuillParameters();
    private int color;
    private boolean shadowEnabled;
    private int shadowColor;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setShadowEnabled(boolean shadowEnabled) {
        this.shadowEnabled = shadowEnabled;
    }

    public boolean isShadowEnabled() {
        return shadowEnabled;
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public QuillParameters getQuillParameters() {
        return quillParameters;
    }
}

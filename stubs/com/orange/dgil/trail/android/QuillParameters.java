// Stand-in for the trail drawing library (com.orange.dgil.trail, not served by a registry) that the
// system-overlay whiteboard draws its pencil strokes with.
package com.orange.dgil.trail.android;

public class QuillParameters {
    private int widthUm = 1000;
    private int heightUm = 1000;
    private int angleDeg;

    public void setQuillWidthHeightMicrometers(int widthUm, int heightUm) {
        this.widthUm = widthUm;
        this.heightUm = heightUm;
    }

    public void setQuillAngleDeg(int angleDeg) {
        this.angleDeg = angleDeg;
    }

    /** The stroke width of the nib in micrometers: its width turned by the angle, seen across the stroke. */
    public float strokeWidthMicrometers() {
        double angle = Math.toRadians(angleDeg);
        return (float) Math.max(Math.abs(widthUm * Math.sin(angle)), Math.abs(heightUm * Math.cos(angle)));
    }
}

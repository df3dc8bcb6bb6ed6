/*
 * Holds a segment id with a 2x2 linear part plus a translation, and expands them into the nine
 * row-major values of a 3x3 affine matrix.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard;

public class WhiteBoardSegmentTransformation {

    private final int segmentId;
    private final float a11, a12, a21, a22;
    private final float tx, ty;

    public WhiteBoardSegmentTransformation(int segmentId, float a11, float a12, float a21, float a22, float tx, float ty) {
        this.segmentId = segmentId;
        this.a11 = a11;
        this.a12 = a12;
        this.a21 = a21;
        this.a22 = a22;
        this.tx = tx;
        this.ty = ty;
    }

    public int getSegmentId() {
        return segmentId;
    }

    public float[] getMatrixValues() {
        // a21 sits in the first row and a12 in the second, so a point (x,y) maps to (a11·x + a21·y
        // + tx, a12·x + a22·y + ty).
        return new float[]{a11, a21, tx, a12, a22, ty, 0, 0, 1};
    }
}

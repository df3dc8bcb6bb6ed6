/*
 * A mutable resolution whose equality and hash depend only on width and height. Because the
 * setters change both, an instance that is changed after being put into a hash-based collection is
 * no longer found under its new values.
 */
package com.mivilin.rescuesdk.internal.streaming.media;

public class ResolutionBase implements Resolution {

    private long width;
    private long height;

    public ResolutionBase(long width, long height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public long getWidth() {
        return width;
    }

    @Override
    public long getHeight() {
        return height;
    }

    @Override
    public void setWidth(long width) {
        this.width = width;
    }

    @Override
    public void setHeight(long height) {
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means a subclass instance never equals a plain ResolutionBase with
        // the same size.
        if (o == null || getClass() != o.getClass()) return false;

        ResolutionBase that = (ResolutionBase) o;

        if (width != that.width) return false;
        return height == that.height;

    }

    @Override
    public int hashCode() {
        // Folds each 64-bit value into 32 bits by XOR-ing its high and low halves. For example,
        // width 1280 and height 720 give 31 × 1280 + 720 = 40400.
        int result = (int) (width ^ (width >>> 32));
        result = 31 * result + (int) (height ^ (height >>> 32));
        return result;
    }
}

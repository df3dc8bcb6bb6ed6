/*
 * Immutable base for shapes defined by a bounding box, stroke width, stroke and fill colors, and
 * an id. It supplies id(), bounds(), value equality and hashing. Subclasses provide draw and,
 * through the nested Builder, the concrete build. The Builder takes the id and box up front;
 * stroke width and colors are optional setters that default to 0. Subclass builders pass those
 * values into the private subclass constructors, which forward them here.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard2;

import android.graphics.RectF;

import com.google.common.base.Objects;

public abstract class BoundingRectWhiteboard2Shape implements Whiteboard2Shape {

    protected final float topLeftX;
    protected final float topLeftY;
    protected final float bottomRightX;
    protected final float bottomRightY;

    protected final float strokeWidth;
    protected final int strokeColor;
    protected final int fillColor;
    protected final int id;

    /**
     * The parameter order does not follow the coordinates: topLeftX, bottomRightX, id,
     * bottomRightY, topLeftY, fillColor, strokeWidth, strokeColor. Several parameters share a
     * type, so a caller using the wrong order still compiles and silently swaps values.
     */
    public BoundingRectWhiteboard2Shape(
            float topLeftX,
            float bottomRightX,
            int id,
            float bottomRightY,
            float topLeftY,
            int fillColor,
            float strokeWidth,
            int strokeColor) {
        this.topLeftX = topLeftX;
        this.topLeftY = topLeftY;
        this.bottomRightX = bottomRightX;
        this.bottomRightY = bottomRightY;
        this.strokeWidth = strokeWidth;
        this.strokeColor = strokeColor;
        this.fillColor = fillColor;
        this.id = id;
    }

    public float getTopLeftX() {
        return topLeftX;
    }

    public float getTopLeftY() {
        return topLeftY;
    }

    public float getBottomRightX() {
        return bottomRightX;
    }

    public float getBottomRightY() {
        return bottomRightY;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the same value as getId, to satisfy Whiteboard2Shape.
     */
    @Override
    public int id() {
        return id;
    }

    @Override
    public RectF bounds() {
        // Each call returns a new RectF with the fields used unchanged as left, top, right and
        // bottom. RectF does not sort them, so an ellipse box can have top greater than bottom.
        return new RectF(topLeftX, topLeftY, bottomRightX, bottomRightY);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Subclasses narrow this check with their own instanceof test first. As a result, a
        // rectangle and an ellipse with identical fields are unequal in both directions.
        if (!(o instanceof BoundingRectWhiteboard2Shape)) return false;

        BoundingRectWhiteboard2Shape that = (BoundingRectWhiteboard2Shape) o;

        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike ==.
        return (Float.compare(that.topLeftX, topLeftX) == 0) && (Float.compare(that.topLeftY, topLeftY) == 0) &&
                (Float.compare(that.bottomRightX, bottomRightX) == 0) && (Float.compare(that.bottomRightY, bottomRightY) == 0) &&
                (Float.compare(that.strokeWidth, strokeWidth) == 0) && (strokeColor == that.strokeColor) &&
                (fillColor == that.fillColor) && (id == that.id);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the eight fields that equals compares, so equal shapes get equal hashes.
        // Guava boxes each value.
        return Objects.hashCode(topLeftX, topLeftY, bottomRightX, bottomRightY, strokeWidth, strokeColor, fillColor, id);
    }

    public static abstract class Builder {
        private final float topLeftX;
        private final float topLeftY;
        private final float bottomRightX;
        private final float bottomRightY;

        /**
         * Not final and not set by the constructor. Any of these three values left unset builds
         * the shape with 0.
         */
        private float strokeWidth;
        private int strokeColor;
        private int fillColor;
        private final int id;

        public Builder(
                int id,
                float topLeftX,
                float topLeftY,
                float bottomRightX,
                float bottomRightY) {
            this.id = id;
            this.topLeftX = topLeftX;
            this.topLeftY = topLeftY;
            this.bottomRightX = bottomRightX;
            this.bottomRightY = bottomRightY;
        }

        /**
         * Returns the base Builder type for chaining. build() is abstract, so the subclass builder
         * still chooses the shape type.
         */
        public BoundingRectWhiteboard2Shape.Builder strokeWidth(float strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }

        public BoundingRectWhiteboard2Shape.Builder strokeColor(int strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        public BoundingRectWhiteboard2Shape.Builder fillColor(int fillColor) {
            this.fillColor = fillColor;
            return this;
        }

        public abstract Whiteboard2Shape build();

        public float getTopLeftX() {
            return topLeftX;
        }

        public float getTopLeftY() {
            return topLeftY;
        }

        public float getBottomRightX() {
            return bottomRightX;
        }

        public float getBottomRightY() {
            return bottomRightY;
        }

        public int getId() {
            return id;
        }

        public float getStrokeWidth() {
            return strokeWidth;
        }

        public int getStrokeColor() {
            return strokeColor;
        }

        public int getFillColor() {
            return fillColor;
        }
    }
}

/*
 * Rectangle shape built from a protocol drawing and rect. It copies the two corners directly,
 * converts the brush and fill colors to ARGB, and draws through DrawingCanvas.drawRect.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard2;

import com.mivilin.rescuesdk.internal.streaming.whiteboard.ColorConverter;

import rescueProtocol.Drawing;
import rescueProtocol.Point;
import rescueProtocol.Rect;

public class RectangleWhiteboard2Shape extends BoundingRectWhiteboard2Shape {
    private RectangleWhiteboard2Shape(
            int id,
            float topLeftX,
            float topLeftY,
            float bottomRightX,
            float bottomRightY,
            float strokeWidth,
            int strokeColor,
            int fillColor) {
        // Arguments are rearranged into the base constructor's own order.
        super(topLeftX, bottomRightX, id, bottomRightY, topLeftY, fillColor, strokeWidth, strokeColor);
    }

    @Override
    public void draw(DrawingCanvas canvas) {
        // Passes the stored corners and style to drawRect unchanged.
        canvas.drawRect(
                getId(),
                getTopLeftX(),
                getTopLeftY(),
                getBottomRightX(),
                getBottomRightY(),
                getStrokeWidth(),
                getStrokeColor(),
                getFillColor()
        );
    }

    public static Whiteboard2Shape from(Drawing drawing, Rect rect, int id) {
        Point topLeft = rect.topLeft();
        Point bottomRight = rect.bottomRight();
        // Unlike the ellipse, nothing is derived: topLeft (2,8) and bottomRight (6,1) stay exactly
        // those coordinates.
        return new RectangleWhiteboard2Shape.Builder(id, topLeft.x(), topLeft.y(), bottomRight.x(), bottomRight.y())
                .strokeWidth(drawing.brushWidth())
                .fillColor(ColorConverter.argbFromRgba(drawing.fillColor()))
                .strokeColor(ColorConverter.argbFromRgba(drawing.brushColor()))
                .build();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only another rectangle can be equal, even if a different shape has the same field
        // values.
        if (!(o instanceof RectangleWhiteboard2Shape)) return false;

        return super.equals(o);
    }

    public static class Builder extends BoundingRectWhiteboard2Shape.Builder {

        public Builder(int id, float topLeftX, float topLeftY, float bottomRightX, float bottomRightY) {
            super(id, topLeftX, topLeftY, bottomRightX, bottomRightY);
        }

        @Override
        public Whiteboard2Shape build() {
            // Uses this class's constructor order (id first), not the base constructor's order.
            return new RectangleWhiteboard2Shape(
                    getId(),
                    getTopLeftX(),
                    getTopLeftY(),
                    getBottomRightX(),
                    getBottomRightY(),
                    getStrokeWidth(),
                    getStrokeColor(),
                    getFillColor()
            );
        }
    }
}

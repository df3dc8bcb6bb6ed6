/*
 * Ellipse shape built from a protocol drawing and ellipse. from() turns the center and radii into
 * a bounding box. It reads the brush width and colors from the drawing, and draw() hands the box
 * and style to DrawingCanvas.drawOval.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard2;

import com.mivilin.rescuesdk.internal.streaming.whiteboard.ColorConverter;

import rescueProtocol.Drawing;
import rescueProtocol.Ellipse;

public class EllipseWhiteboard2Shape extends BoundingRectWhiteboard2Shape {
    private EllipseWhiteboard2Shape(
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
        canvas.drawOval(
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

    public static Whiteboard2Shape from(Drawing drawing, Ellipse ellipse, int id) {
        // The top edge adds radiusY and the bottom subtracts it. For center (10,20) and radii
        // (5,3), the box is (5,23) to (15,17).
        float topLeftX = ellipse.center().x() - ellipse.radiusX();
        float topLeftY = ellipse.center().y() + ellipse.radiusY();
        float bottomRightX = ellipse.center().x() + ellipse.radiusX();
        float bottomRightY = ellipse.center().y() - ellipse.radiusY();
        return new EllipseWhiteboard2Shape.Builder(id, topLeftX, topLeftY, bottomRightX, bottomRightY)
                .strokeWidth(drawing.brushWidth())
                .fillColor(ColorConverter.argbFromRgba(drawing.fillColor()))
                .strokeColor(ColorConverter.argbFromRgba(drawing.brushColor()))
                .build();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only another ellipse can be equal, even if a different shape has the same field values.
        if (!(o instanceof EllipseWhiteboard2Shape)) return false;

        return super.equals(o);
    }

    public static class Builder extends BoundingRectWhiteboard2Shape.Builder {

        public Builder(int id, float topLeftX, float topLeftY, float bottomRightX, float bottomRightY) {
            super(id, topLeftX, topLeftY, bottomRightX, bottomRightY);
        }

        @Override
        public Whiteboard2Shape build() {
            // Uses this class's constructor order (id first), not the base constructor's order.
            return new EllipseWhiteboard2Shape(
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

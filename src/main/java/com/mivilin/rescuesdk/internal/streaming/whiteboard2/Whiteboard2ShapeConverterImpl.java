/*
 * Turns a DrawingCompleted message into a whiteboard shape. It reads the drawing's shape union
 * according to its type tag and hands the drawing, the shape and the drawing id to the matching
 * shape factory.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard2;

import rescueProtocol.Drawing;
import rescueProtocol.DrawingCompleted;
import rescueProtocol.Ellipse;
import rescueProtocol.Message;
import rescueProtocol.Rect;

/**
 * Reads the drawing of a DrawingCompleted message; its id names the shape on the canvas.
 */
public class Whiteboard2ShapeConverterImpl implements Whiteboard2ShapeConverter {
    @Override
    public Whiteboard2Shape convert(Message message) {
        // Assumes the message payload is a DrawingCompleted, and a fresh table object receives it.
        Drawing drawing = message.payload(new DrawingCompleted()).drawing();
        switch (drawing.shapeType()) {
            case Drawing.SHAPE_ELLIPSE:
                return EllipseWhiteboard2Shape.from(drawing, drawing.shape(new Ellipse()), drawing.id());
            case Drawing.SHAPE_RECT:
                return RectangleWhiteboard2Shape.from(drawing, drawing.shape(new Rect()), drawing.id());
            default:
                // Any tag other than ellipse or rect stops the conversion with the tag's number in
                // the message.
                throw new IllegalArgumentException("Unknown drawing shape: " + drawing.shapeType());
        }
    }
}

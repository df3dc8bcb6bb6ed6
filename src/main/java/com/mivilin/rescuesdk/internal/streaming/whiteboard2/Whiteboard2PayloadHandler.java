/*
 * Applies whiteboard payloads carried by a single protocol message. The Factory builds one visitor
 * per message and shares the whiteboard and converter with it. A completed drawing becomes one
 * shape drawn through the whiteboard, and an erase payload becomes a batch removal by id.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard2;

import com.google.inject.Inject;
import com.mivilin.rescuesdk.internal.session.ws.PayloadHandlerFactory;

import rescueProtocol.DrawingCompleted;
import rescueProtocol.DrawingsErased;
import rescueProtocol.Message;
import rescueProtocol.Payload;

public class Whiteboard2PayloadHandler extends Payload.Visitor {

    private final Whiteboard2 whiteboard;
    private final Whiteboard2ShapeConverter shapeConverter;
    private final Message message;

    public Whiteboard2PayloadHandler(Whiteboard2 whiteboard,
                                     Whiteboard2ShapeConverter shapeConverter,
                                     Message message) {
        this.whiteboard = whiteboard;
        this.shapeConverter = shapeConverter;
        this.message = message;
    }

    @Override
    public void visitDrawingCompleted(DrawingCompleted action) {
        // The converter gets the whole message, not the action, so the shape data is read from the
        // message this visitor was created for.
        Whiteboard2Shape whiteboard2Shape = shapeConverter.convert(message);
        whiteboard.draw(new Whiteboard2Shape[] {whiteboard2Shape});
    }

    @Override
    public void visitDrawingsErased(DrawingsErased action) {
        // Copies the ids into a plain array so the whole set is removed in one call. An empty list
        // calls removeDrawing with an empty array.
        int[] drawingIds = new int[action.drawingIdsLength()];
        for (int i = 0; i < action.drawingIdsLength(); i++) {
            drawingIds[i] = action.drawingIds(i);
        }
        whiteboard.removeDrawing(drawingIds);
    }

    public static class Factory implements PayloadHandlerFactory {
        private final Whiteboard2 whiteboard;
        private final Whiteboard2ShapeConverter shapeConverter;

        @Inject
        public Factory(Whiteboard2 whiteboard2, Whiteboard2ShapeConverter shapeConverter) {
            this.whiteboard = whiteboard2;
            this.shapeConverter = shapeConverter;
        }

        @Override
        public Payload.Visitor create(Message message) {
            // Returns a new visitor for each message, so one message's state never carries over to
            // the next.
            return new Whiteboard2PayloadHandler(whiteboard, shapeConverter, message);
        }
    }
}

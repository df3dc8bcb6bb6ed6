/*
 * Turns a protocol message into the whiteboard shape it describes.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard2;

import rescueProtocol.Message;

public interface Whiteboard2ShapeConverter {
    Whiteboard2Shape convert(Message message);
}

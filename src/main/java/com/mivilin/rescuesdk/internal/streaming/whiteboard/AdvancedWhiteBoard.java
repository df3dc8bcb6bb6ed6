/*
 * Segment-keyed whiteboard operations: extend a segment to a point, remove or transform one
 * segment, or clear everything.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard;

public interface AdvancedWhiteBoard {

    void lineTo(int segmentId, float x, float y);

    void remove(int segmentId);

    void transform(WhiteBoardSegmentTransformation transformation);

    void clear();
}

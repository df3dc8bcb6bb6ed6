// Stand-in for the rescue protocol classes (package rescueProtocol, generated from a schema that is not
// served by a registry), written by hand over the flatbuffers-java runtime. Schema of this stand-in:
//   table Message { id: long; payload: Payload; }   union Payload { VideoStreamPaused, VideoStreamResumed,
//   VideoStreamFrozen, VideoStreamUnfrozen, DrawingCompleted, DrawingsErased }
//   table DrawingCompleted { drawing: Drawing; }   table DrawingsErased { drawingIds: [int]; }
//   table Drawing { id: int; brushColor: int (RGBA); brushWidth: float; fillColor: int (RGBA); shape: Shape; }
//   union Shape { Ellipse, Rect }   table Ellipse { center: Point; radiusX: float; radiusY: float; }
//   table Rect { topLeft: Point; bottomRight: Point; }   struct Point { x: float; y: float; }
package rescueProtocol;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Struct;

public final class Point extends Struct {
    Point assign(int position, java.nio.ByteBuffer buffer) {
        __reset(position, buffer);
        return this;
    }

    public float x() {
        return bb.getFloat(bb_pos);
    }

    public float y() {
        return bb.getFloat(bb_pos + 4);
    }

    /** Writes the struct in place; call it right before adding it to its table. */
    static int create(FlatBufferBuilder fbb, float x, float y) {
        fbb.prep(4, 8);
        fbb.putFloat(y);
        fbb.putFloat(x);
        return fbb.offset();
    }
}

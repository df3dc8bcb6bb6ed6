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

/** The message payload union: its type codes, a builder holder and the visitor over its members. */
public final class Payload {
    public static final byte NONE = 0;
    public static final byte VideoStreamPaused = 1;
    public static final byte VideoStreamResumed = 2;
    public static final byte VideoStreamFrozen = 3;
    public static final byte VideoStreamUnfrozen = 4;
    public static final byte DrawingCompleted = 5;
    public static final byte DrawingsErased = 6;

    /** Writes one payload table. */
    public interface Builder {
        byte payloadType();

        int build(FlatBufferBuilder fbb);
    }

    /** Every member defaults to doing nothing, so a visitor overrides only what it handles. */
    public abstract static class Visitor {
        public void visitVideoStreamPaused(rescueProtocol.VideoStreamPaused payload) {
        }

        public void visitVideoStreamResumed(rescueProtocol.VideoStreamResumed payload) {
        }

        public void visitVideoStreamFrozen(rescueProtocol.VideoStreamFrozen payload) {
        }

        public void visitVideoStreamUnfrozen(rescueProtocol.VideoStreamUnfrozen payload) {
        }

        public void visitDrawingCompleted(rescueProtocol.DrawingCompleted payload) {
        }

        public void visitDrawingsErased(rescueProtocol.DrawingsErased payload) {
        }
    }

    private final Builder builder;

    private Payload(Builder builder) {
        this.builder = builder;
    }

    public static Payload asPayload(Builder builder) {
        return new Payload(builder);
    }

    public byte type() {
        return builder.payloadType();
    }

    public int build(FlatBufferBuilder fbb) {
        return builder.build(fbb);
    }
}

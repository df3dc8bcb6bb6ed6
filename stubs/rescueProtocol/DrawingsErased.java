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
import com.google.flatbuffers.Table;

public final class DrawingsErased extends Table {
    public int drawingIds(int index) {
        int o = __offset(4);
        return o != 0 ? bb.getInt(__vector(o) + index * 4) : 0;
    }

    public int drawingIdsLength() {
        int o = __offset(4);
        return o != 0 ? __vector_len(o) : 0;
    }

    public static class Builder implements Payload.Builder {
        private final int[] drawingIds;

        public Builder(int... drawingIds) {
            this.drawingIds = drawingIds;
        }

        @Override
        public byte payloadType() {
            return Payload.DrawingsErased;
        }

        @Override
        public int build(FlatBufferBuilder fbb) {
            fbb.startVector(4, drawingIds.length, 4);
            for (int i = drawingIds.length - 1; i >= 0; i--) {
                fbb.addInt(drawingIds[i]);
            }
            int vector = fbb.endVector();
            fbb.startTable(1);
            fbb.addOffset(0, vector, 0);
            return fbb.endTable();
        }
    }
}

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

public final class Rect extends Table {
    public Point topLeft() {
        int o = __offset(4);
        return o != 0 ? new Point().assign(o + bb_pos, bb) : null;
    }

    public Point bottomRight() {
        int o = __offset(6);
        return o != 0 ? new Point().assign(o + bb_pos, bb) : null;
    }

    public static class Builder implements Drawing.ShapeBuilder {
        private final float left, top, right, bottom;

        public Builder(float left, float top, float right, float bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        @Override
        public byte shapeType() {
            return Drawing.SHAPE_RECT;
        }

        @Override
        public int build(FlatBufferBuilder fbb) {
            fbb.startTable(2);
            fbb.addStruct(1, Point.create(fbb, right, bottom), 0);
            fbb.addStruct(0, Point.create(fbb, left, top), 0);
            return fbb.endTable();
        }
    }
}

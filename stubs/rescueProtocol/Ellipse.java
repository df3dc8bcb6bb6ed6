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

public final class Ellipse extends Table {
    public Point center() {
        int o = __offset(4);
        return o != 0 ? new Point().assign(o + bb_pos, bb) : null;
    }

    public float radiusX() {
        int o = __offset(6);
        return o != 0 ? bb.getFloat(o + bb_pos) : 0f;
    }

    public float radiusY() {
        int o = __offset(8);
        return o != 0 ? bb.getFloat(o + bb_pos) : 0f;
    }

    public static class Builder implements Drawing.ShapeBuilder {
        private final float centerX, centerY, radiusX, radiusY;

        public Builder(float centerX, float centerY, float radiusX, float radiusY) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.radiusX = radiusX;
            this.radiusY = radiusY;
        }

        @Override
        public byte shapeType() {
            return Drawing.SHAPE_ELLIPSE;
        }

        @Override
        public int build(FlatBufferBuilder fbb) {
            fbb.startTable(3);
            fbb.addFloat(2, radiusY, 0f);
            fbb.addFloat(1, radiusX, 0f);
            fbb.addStruct(0, Point.create(fbb, centerX, centerY), 0);
            return fbb.endTable();
        }
    }
}

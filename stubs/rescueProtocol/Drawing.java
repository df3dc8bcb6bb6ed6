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

public final class Drawing extends Table {
    public static final byte SHAPE_NONE = 0;
    public static final byte SHAPE_ELLIPSE = 1;
    public static final byte SHAPE_RECT = 2;

    /** Writes one member of the Shape union. */
    public interface ShapeBuilder {
        byte shapeType();

        int build(FlatBufferBuilder fbb);
    }

    Drawing assign(int position, java.nio.ByteBuffer buffer) {
        __reset(position, buffer);
        return this;
    }

    public int id() {
        int o = __offset(4);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int brushColor() {
        int o = __offset(6);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public float brushWidth() {
        int o = __offset(8);
        return o != 0 ? bb.getFloat(o + bb_pos) : 0f;
    }

    public int fillColor() {
        int o = __offset(10);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public byte shapeType() {
        int o = __offset(12);
        return o != 0 ? bb.get(o + bb_pos) : SHAPE_NONE;
    }

    public <T extends Table> T shape(T table) {
        int o = __offset(14);
        return o != 0 ? (T) __union(table, o + bb_pos) : null;
    }

    public static class Builder {
        private final int id, brushColor, fillColor;
        private final float brushWidth;
        private final ShapeBuilder shape;

        public Builder(int id, int brushColor, float brushWidth, int fillColor, ShapeBuilder shape) {
            this.id = id;
            this.brushColor = brushColor;
            this.brushWidth = brushWidth;
            this.fillColor = fillColor;
            this.shape = shape;
        }

        int build(FlatBufferBuilder fbb) {
            int shapeOffset = shape.build(fbb);
            fbb.startTable(6);
            fbb.addOffset(5, shapeOffset, 0);
            fbb.addInt(0, id, 0);
            fbb.addInt(1, brushColor, 0);
            fbb.addFloat(2, brushWidth, 0f);
            fbb.addInt(3, fillColor, 0);
            fbb.addByte(4, shape.shapeType(), 0);
            return fbb.endTable();
        }
    }
}

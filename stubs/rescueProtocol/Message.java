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

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Message extends Table {
    public static Message getRootAsMessage(ByteBuffer bb) {
        bb.order(ByteOrder.LITTLE_ENDIAN);
        Message message = new Message();
        message.__reset(bb.getInt(bb.position()) + bb.position(), bb);
        return message;
    }

    /** Builds a finished buffer holding one message; its backing array is exactly the message. */
    public static Message create(long id, Payload payload) {
        FlatBufferBuilder fbb = new FlatBufferBuilder(64);
        int payloadOffset = payload.build(fbb);
        fbb.startTable(3);
        fbb.addLong(0, id, 0L);
        fbb.addOffset(2, payloadOffset, 0);
        fbb.addByte(1, payload.type(), 0);
        fbb.finish(fbb.endTable());
        return getRootAsMessage(ByteBuffer.wrap(fbb.sizedByteArray()));
    }

    public byte payloadType() {
        int o = __offset(6);
        return o != 0 ? bb.get(o + bb_pos) : 0;
    }

    public <T extends Table> T payload(T table) {
        int o = __offset(8);
        return o != 0 ? (T) __union(table, o + bb_pos) : null;
    }

    /** Calls the visitor method of the payload's type; an unknown or missing payload visits nothing. */
    public void acceptPayloadVisitor(Payload.Visitor visitor) {
        switch (payloadType()) {
            case Payload.VideoStreamPaused:
                visitor.visitVideoStreamPaused(payload(new VideoStreamPaused()));
                break;
            case Payload.VideoStreamResumed:
                visitor.visitVideoStreamResumed(payload(new VideoStreamResumed()));
                break;
            case Payload.VideoStreamFrozen:
                visitor.visitVideoStreamFrozen(payload(new VideoStreamFrozen()));
                break;
            case Payload.VideoStreamUnfrozen:
                visitor.visitVideoStreamUnfrozen(payload(new VideoStreamUnfrozen()));
                break;
            case Payload.DrawingCompleted:
                visitor.visitDrawingCompleted(payload(new DrawingCompleted()));
                break;
            case Payload.DrawingsErased:
                visitor.visitDrawingsErased(payload(new DrawingsErased()));
                break;
            default:
                break;
        }
    }
}

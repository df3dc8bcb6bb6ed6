/*
 * Tests the remote-control channel at byte level. The first test writes three packets back to back
 * and feeds them to RemoteControlChannelItem in three chunks cut at arbitrary offsets. It checks,
 * in one shared call log, what reaches the mediator through MediaContentStreamer and what reaches
 * the recording AdvancedWhiteBoard through AdvancedWhiteboardPacketHandler. The second test reads
 * the type byte of each packet RcPrototcolMediaMessageSender emits for playout start and stop.
 * recorder is also used by DataChannelMessagesTest.
 */
package com.mivilin.rescuesdk.internal.streaming.comm;

import static org.junit.Assert.assertEquals;

import com.mivilin.rescuesdk.internal.comm.PacketBuilder;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.RcPrototcolMediaMessageSender;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.ControlEventPacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.MediaSessionMessagePacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.PacketParser;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.RcPacketConstants;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.WhiteBoardSegmentPointPacket;
import com.mivilin.rescuesdk.internal.streaming.media.LazyObjectHolderImpl;
import com.mivilin.rescuesdk.internal.streaming.media.MediaContentStreamer;
import com.mivilin.rescuesdk.internal.streaming.media.MediaSessionMediator;
import com.mivilin.rescuesdk.internal.streaming.whiteboard.AdvancedWhiteBoard;
import com.mivilin.rescuesdk.internal.streaming.whiteboard.AdvancedWhiteboardPacketHandler;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Technician packets arriving in arbitrary chunks on the remote-control channel reach the
 * camera stream's mediator and the segment whiteboard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RemoteControlChannelTest {

    /**
     * Every call is logged as its method name plus Arrays.toString of its arguments. For example,
     * lineTo(7, 0.5f, -0.25f) is logged as "lineTo[7, 0.5, -0.25]". Each call returns null, so
     * only methods that return void or an object can be called through it. For a primitive return
     * type, the proxy's null fails when it is unboxed.
     */
    static <T> T recorder(Class<T> type, List<String> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    // A no-argument call reaches the handler with args as null, so it is logged as
                    // the bare name, such as "freeze".
                    calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                }));
    }

    @Test
    public void packetsSplitAcrossChunksReachMediatorAndWhiteboard() throws Exception {
        List<String> calls = new ArrayList<>();
        MediaSessionMediator mediator = recorder(MediaSessionMediator.class, calls);
        // Packets the streamer sends out are dropped.
        MediaContentStreamer streamer = new MediaContentStreamer(packet -> { },
                new LazyObjectHolderImpl<>(new LazyObjectHolderImpl.LifecycleStrategy<MediaSessionMediator>() {
                    @Override
                    public void create(LazyObjectHolderImpl.ObjectCallback<MediaSessionMediator> callback) {
                        callback.run(mediator);
                    }

                    @Override
                    public void release(MediaSessionMediator object) {
                    }
                }, Runnable::run));
        // Packets are parsed by id, and only these three ids get a parser in this channel item.
        Map<Integer, PacketParser> parsers = new HashMap<>();
        parsers.put(RcPacketConstants.ID_SPECIAL, new ControlEventPacket.Parser());
        parsers.put(RcPacketConstants.ID_MEDIA_SESSION_MESSAGE, new MediaSessionMessagePacket.Parser());
        parsers.put(RcPacketConstants.ID_WHITEBOARD_SEGMENT_POINT, new WhiteBoardSegmentPointPacket.Parser());
        RemoteControlChannelItem channelItem = new RemoteControlChannelItem(parsers, Arrays.asList(
                new AdvancedWhiteboardPacketHandler(new EventDispatcher(), recorder(AdvancedWhiteBoard.class, calls)),
                streamer));

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The non-ASCII é checks that the text comes back unchanged through the packet's encoding.
        stream.write(new MediaSessionMessagePacket("offer:é").write());
        stream.write(new ControlEventPacket(RcPacketConstants.EVENT_REQUEST_FREEZE_MEDIA_STREAM).write());
        stream.write(new PacketBuilder(RcPacketConstants.ID_WHITEBOARD_SEGMENT_POINT, 12).add(7).add(0.5f).add(-0.25f).build());
        byte[] bytes = stream.toByteArray();
        // The cuts at bytes 5 and 19 do not fall on packet ends. The media packet's header reaches
        // at least index 4, and its text comes after that, so the first chunk ends inside it. The
        // channel item therefore has to carry partial packets across onReceive calls.
        channelItem.onReceive(Arrays.copyOfRange(bytes, 0, 5));
        channelItem.onReceive(Arrays.copyOfRange(bytes, 5, 19));
        channelItem.onReceive(Arrays.copyOfRange(bytes, 19, bytes.length));

        // One list records calls from both the mediator and the whiteboard, so this also checks
        // the order across the two.
        assertEquals(Arrays.asList("onNegotiationMessage[offer:é]", "freeze", "lineTo[7, 0.5, -0.25]"), calls);
    }

    @Test
    public void playoutStartAndStopTellTheTechnicianTheCallCameInAndEnded() {
        List<Integer> types = new ArrayList<>();
        // Byte 4 of each written packet is taken as its type. The & 0xff keeps type values from
        // 128 to 255 positive, so they compare equal to the constants.
        RcPrototcolMediaMessageSender sender = new RcPrototcolMediaMessageSender(packet -> types.add(packet.write()[4] & 0xff));
        sender.sendPlayoutStarted();
        sender.sendPlayoutStopped();

        assertEquals(Arrays.asList(RcPacketConstants.ID_CALL_INCOMING, RcPacketConstants.ID_CALL_DISCONNECTED), types);
    }
}

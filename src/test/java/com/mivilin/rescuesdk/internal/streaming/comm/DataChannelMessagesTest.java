/*
 * Runs two data-channel round trips without a network, using the recorder proxy from
 * RemoteControlChannelTest. The first sends freeze and unfreeze through
 * DataChannelStreamingMessageSender into a recording MediaSessionMediator. It then cuts each
 * recorded call down to its argument and feeds it to a MessageProcessorImpl whose only handler
 * factory is FreezePayloadHandler's. The second encodes a DrawingCompleted message as base64 and
 * checks the single call it produces on a recording DrawingCanvas.
 */
package com.mivilin.rescuesdk.internal.streaming.comm;

import static com.mivilin.rescuesdk.internal.streaming.comm.RemoteControlChannelTest.recorder;
import static org.junit.Assert.assertEquals;

import com.mivilin.rescuesdk.internal.streaming.comm.datachannel.Base64BinaryConverter;
import com.mivilin.rescuesdk.internal.streaming.comm.datachannel.MessageConverterImpl;
import com.mivilin.rescuesdk.internal.streaming.comm.datachannel.MessageProcessorImpl;
import com.mivilin.rescuesdk.internal.streaming.freeze.FreezePayloadHandler;
import com.mivilin.rescuesdk.internal.streaming.freeze.Freezeable;
import com.mivilin.rescuesdk.internal.streaming.media.MediaSessionMediator;
import com.mivilin.rescuesdk.internal.streaming.whiteboard2.DrawingCanvas;
import com.mivilin.rescuesdk.internal.streaming.whiteboard2.Whiteboard2Impl;
import com.mivilin.rescuesdk.internal.streaming.whiteboard2.Whiteboard2PayloadHandler;
import com.mivilin.rescuesdk.internal.streaming.whiteboard2.Whiteboard2ShapeConverterImpl;
import com.google.common.io.BaseEncoding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rescueProtocol.Drawing;
import rescueProtocol.DrawingCompleted;
import rescueProtocol.Ellipse;
import rescueProtocol.Message;
import rescueProtocol.Payload;

/**
 * State messages the device sends over the data channel, and drawings the technician sends,
 * decode through the message processor to the right handler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataChannelMessagesTest {

    /**
     * JUnit makes a new instance for each test method, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void frozenAndUnfrozenMessagesReachTheFreezeHandlerInOrder() {
        List<String> sent = new ArrayList<>();
        MediaSessionMediator mediator = recorder(MediaSessionMediator.class, sent);
        StreamingMessageSender sender = new DataChannelStreamingMessageSender(mediator,
                new FlatbufferStreamingMessageFactory(Message::create, message -> message.getByteBuffer().array()));
        sender.sendFrozenMessage();
        sender.sendUnfrozenMessage();

        MessageProcessorImpl processor = new MessageProcessorImpl(new Base64BinaryConverter(), new MessageConverterImpl(),
                Collections.singleton(new FreezePayloadHandler.Factory(recorder(Freezeable.class, calls))));
        for (String call : sent) {
            // A recorded call looks like "sendMessageOverDataChannel[X]", where X is the single
            // argument. Cutting off the method-name prefix and the closing bracket leaves X, which
            // goes to the processor as it is.
            processor.onMessage(call.substring("sendMessageOverDataChannel[".length(), call.length() - 1));
        }

        assertEquals(Arrays.asList("freeze", "unfreeze"), calls);
    }

    @Test
    public void drawingFromTheTechnicianIsDrawnOnTheCanvas() {
        MessageProcessorImpl processor = new MessageProcessorImpl(new Base64BinaryConverter(), new MessageConverterImpl(),
                Collections.singleton(new Whiteboard2PayloadHandler.Factory(
                        new Whiteboard2Impl(recorder(DrawingCanvas.class, calls)), new Whiteboard2ShapeConverterImpl())));
        // The ellipse is built from 10, 20, 4 and 3, the drawing from id 9, two colours and 2f.
        Message message = Message.create(1L, Payload.asPayload(new DrawingCompleted.Builder(
                new Drawing.Builder(9, 0x11223344, 2f, 0x55667788, new Ellipse.Builder(10f, 20f, 4f, 3f)))));

        processor.onMessage(BaseEncoding.base64().encode(message.getByteBuffer().array()));

        // The expected oval bounds are centre plus or minus radius: 10−4=6, 20+3=23, 10+4=14 and
        // 20−3=17, in the order the canvas receives them. Each colour arrives with its lowest byte
        // moved to the top, so 0x11223344 becomes 0x44112233. The int 0x88556677 is negative in
        // Java, and string concatenation prints it in signed decimal, the same way Arrays.toString
        // prints the recorded Integer.
        assertEquals(Collections.singletonList("drawOval[9, 6.0, 23.0, 14.0, 17.0, 2.0, "
                + 0x44112233 + ", " + 0x88556677 + "]"), calls);
    }
}

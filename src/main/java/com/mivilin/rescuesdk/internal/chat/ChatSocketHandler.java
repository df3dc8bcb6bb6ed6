/*
 * For each connection the base handler passes in, builds a ChatClient that wraps the socket in its
 * own VChannel over the shared channel items. Starting the client first publishes a ChatConnection
 * on the bus, then runs the channel's blocking receive loop on the executor; when that loop ends,
 * normally or by IOException, the client's disconnect listeners are told. A disconnect request
 * just closes the channel.
 */
package com.mivilin.rescuesdk.internal.chat;

import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.internal.chat.event.ChatChannelConnectedEvent;
import com.mivilin.rescuesdk.internal.comm.AbstractDisconnectable;
import com.mivilin.rescuesdk.internal.comm.Connection;
import com.mivilin.rescuesdk.internal.comm.RescueClient;
import com.mivilin.rescuesdk.internal.comm.VChannel;
import com.mivilin.rescuesdk.internal.comm.VChannelItem;
import com.mivilin.rescuesdk.internal.comm.socket.SocketHandler;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Serves the "CHAT" data socket: a VChannel carrying the chat channel items. Once it runs,
 * ChatChannelConnectedEvent hands out the connection chat messages are sent on.
 */
public class ChatSocketHandler extends SocketHandler {
    /**
     * Matched by DataSocketHandlerImpl against the type the server asks for when opening a data
     * socket.
     */
    private static final String TYPE = "CHAT";

    private final Executor executor;
    private final List<VChannelItem> channelItems;
    private final EventDispatcher bus;
    private final VChannel.Factory vChannelFactory;

    public ChatSocketHandler(Executor executor, List<VChannelItem> channelItems, EventDispatcher bus,
                             VChannel.Factory vChannelFactory) {
        super(TYPE);
        this.executor = executor;
        this.channelItems = channelItems;
        this.bus = bus;
        this.vChannelFactory = vChannelFactory;
    }

    @Override
    protected RescueClient createRescueClient(Connection connection) {
        return new ChatClient(connection);
    }

    private class ChatClient extends AbstractDisconnectable implements RescueClient {
        private final VChannel channel;

        ChatClient(Connection connection) {
            // Each client gets its own VChannel, while all clients share the same list of channel
            // items.
            channel = vChannelFactory.create(connection, channelItems);
        }

        @Override
        public void start() {
            // Dispatched before the receive loop starts, so a subscriber has the connection as
            // soon as the channel is live.
            bus.dispatch(new ChatChannelConnectedEvent(new ChatConnection(channel)));
            executor.execute(() -> {
                try {
                    channel.receive();
                } catch (IOException ignored) {
                    // The socket closed.
                }
                // Reached both on normal return and after IOException, so disconnect listeners
                // hear whenever receiving stops.
                dispatchDisconnected();
            });
        }

        @Override
        protected void requestDisconnect() {
            channel.close();
        }
    }
}

/*
 * Session state installed by the connector task's atomic step. It subscribes to the bus: a
 * ChatChannelConnectedEvent stores the chat connection, and a SessionClosedByTechEvent moves the
 * session to DisconnectingState. A user disconnect does the same state change, dispatches
 * SessionClosedByUserEvent on the internal bus and sends a QuitMessage if a chat connection
 * exists. Both paths end by disconnecting every Disconnectable on the executor, in list order.
 */
package com.mivilin.rescuesdk.internal.session;

import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.eventbus.Subscribe;
import com.mivilin.rescuesdk.api.session.event.SessionClosedByTechEvent;
import com.mivilin.rescuesdk.api.session.event.SessionClosedByUserEvent;
import com.mivilin.rescuesdk.internal.chat.ChatConnection;
import com.mivilin.rescuesdk.internal.chat.ChatFileTransfer;
import com.mivilin.rescuesdk.internal.chat.ChatSocketHandler;
import com.mivilin.rescuesdk.internal.chat.event.ChatChannelConnectedEvent;
import com.mivilin.rescuesdk.internal.chat.messages.QuitMessage;
import com.mivilin.rescuesdk.internal.comm.Disconnectable;
import com.mivilin.rescuesdk.internal.session.init.SessionDescriptor;

import java.util.List;
import java.util.concurrent.Executor;

public final class GatewayConnectedState implements State {

    private final SessionImpl session;
    private final ChatFileTransfer chatFileTransfer;
    private final ChatSocketHandler chatRequestListener;
    private final EventDispatcher internalBus;
    private final List<Disconnectable> disconnectables;
    private final Executor executor;
    private ChatConnection chatConnection;

    public GatewayConnectedState(
            SessionImpl session,
            ChatFileTransfer chatFileTransfer,
            ChatSocketHandler chatRequestListener,
            EventDispatcher internalBus,
            List<Disconnectable> disconnectables,
            Executor executor
    ) {
        this.session = session;
        this.chatFileTransfer = chatFileTransfer;
        this.chatRequestListener = chatRequestListener;
        this.internalBus = internalBus;
        this.disconnectables = disconnectables;
        this.executor = executor;
    }

    @Subscribe
    public void onTcDisconnected(SessionClosedByTechEvent e) {
        // The state is switched before cleanup starts, so a call that reaches the session's state
        // afterwards meets DisconnectingState, which only warns.
        session.setState(new DisconnectingState());

        postDisconnect();
    }

    @Subscribe
    public void onEvent(ChatChannelConnectedEvent e) {
        this.chatConnection = e.getChatConnection();
    }

    @Override
    public void connect(SessionConfigInternal sessionConfig) {

    }

    @Override
    public void connect(SessionDescriptor descriptor) {

    }

    @Override
    public void disconnect() {
        session.setState(new DisconnectingState());

        internalBus.dispatch(new SessionClosedByUserEvent(session));

        // chatConnection stays null until a ChatChannelConnectedEvent arrives. Without this check,
        // a disconnect before the chat channel opens would throw a NullPointerException.
        if (chatConnection != null) {
            chatConnection.send(new QuitMessage());
        }
        postDisconnect();
    }

    /**
     * Runs on the executor so the caller is not blocked. The list is the one built by the
     * connecting task: the survey disconnectable first, then the gateway client.
     */
    private void postDisconnect() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (Disconnectable disconnectable : disconnectables) {
                    disconnectable.disconnect();
                }
            }
        });
    }

    @Override
    public Runnable task() {
        return null;
    }

    public ChatFileTransfer getChatFileTransfer() {
        return chatFileTransfer;
    }

    public ChatSocketHandler getChatRequestListener() {
        return chatRequestListener;
    }
}

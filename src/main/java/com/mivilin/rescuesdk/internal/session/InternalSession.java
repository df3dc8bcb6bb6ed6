/*
 * Internal view of a session. To the public Session it adds state switching, traffic counting and
 * statistics, the session descriptor, a separate internal event bus and the chat objects. It also
 * adds a connect overload that takes a ready descriptor, which InitialState routes straight to the
 * connecting state.
 */
package com.mivilin.rescuesdk.internal.session;

import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.session.Session;
import com.mivilin.rescuesdk.internal.chat.ChatFileTransfer;
import com.mivilin.rescuesdk.internal.chat.ChatSocketHandler;
import com.mivilin.rescuesdk.internal.comm.AggregatingTrafficCounter;
import com.mivilin.rescuesdk.internal.session.init.SessionDescriptor;

public interface InternalSession extends Session {

    void setState(State state);

    RescueTrafficStats getTrafficStats();

    AggregatingTrafficCounter getTrafficCounter();

    SessionDescriptor getDescriptor();

    @Override
    EventDispatcher getEventBus();

    EventDispatcher getInternalEventBus();

    ChatFileTransfer getChatFileTransfer();

    ChatSocketHandler getChatRequestListener();

    void connect(SessionDescriptor descriptor);
}

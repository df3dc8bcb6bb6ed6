/*
 * Base for wrappers around an InternalSession. Each method here forwards unchanged to target, so a
 * subclass overrides only the calls it needs to change. Because forwarding goes straight to
 * target, calls that target makes on itself reach target's own methods, not the subclass
 * overrides.
 */
package com.mivilin.rescuesdk.internal.session;

import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.ext.Extension;
import com.mivilin.rescuesdk.api.session.config.SessionConfig;
import com.mivilin.rescuesdk.internal.chat.ChatFileTransfer;
import com.mivilin.rescuesdk.internal.chat.ChatSocketHandler;
import com.mivilin.rescuesdk.internal.comm.AggregatingTrafficCounter;
import com.mivilin.rescuesdk.internal.session.init.SessionDescriptor;

public abstract class SessionDecorator implements InternalSession {

    /**
     * Public and final, so subclasses and outside code can reach the wrapped session directly and
     * bypass any overrides.
     */
    public final InternalSession target;

    public SessionDecorator(InternalSession target) {
        this.target = target;
    }

    @Override
    public AggregatingTrafficCounter getTrafficCounter() {
        return target.getTrafficCounter();
    }

    @Override
    public RescueTrafficStats getTrafficStats() {
        return target.getTrafficStats();
    }

    @Override
    public EventDispatcher getEventBus() {
        return target.getEventBus();
    }

    @Override
    public EventDispatcher getInternalEventBus() {
        return target.getInternalEventBus();
    }

    @Override
    public SessionDescriptor getDescriptor() {
        return target.getDescriptor();
    }

    /**
     * There are two connect overloads, one taking a ready SessionDescriptor and one taking a
     * SessionConfig. Each is forwarded on its own, so a subclass that intercepts connection must
     * override both.
     */
    @Override
    public void connect(SessionDescriptor descriptor) {
        target.connect(descriptor);
    }

    @Override
    public ChatFileTransfer getChatFileTransfer() {
        return target.getChatFileTransfer();
    }

    @Override
    public ChatSocketHandler getChatRequestListener() {
        return target.getChatRequestListener();
    }

    @Override
    public void connect(SessionConfig config) {
        target.connect(config);
    }

    @Override
    public void disconnect() {
        target.disconnect();
    }

    @Override
    public <T extends Extension> T getExtension(Class<T> extensionClass) {
        return target.getExtension(extensionClass);
    }

    @Override
    public void setState(State state) {
        target.setState(state);
    }
}

/*
 * Binds one connection of a session. SessionImpl is a singleton within whatever injector installs
 * this module, so a child injector built per connect gets its own. It installs the web-service
 * module it is given, wires the state factories, and binds the socket, connection, channel and
 * survey factories to plain constructor references. The multibindings and feature map declared at
 * the end are empty here; they give extensions places to contribute, and without contributions the
 * injected sets and map are empty.
 */
package com.mivilin.rescuesdk.internal.session;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.mivilin.rescuesdk.api.eventbus.Producer;
import com.mivilin.rescuesdk.internal.chat.ChatChannels;
import com.mivilin.rescuesdk.internal.comm.Connection;
import com.mivilin.rescuesdk.internal.comm.ConnectionFactory;
import com.mivilin.rescuesdk.internal.comm.VChannel;
import com.mivilin.rescuesdk.internal.comm.VChannelItem;
import com.mivilin.rescuesdk.internal.comm.socket.SocketHandler;
import com.mivilin.rescuesdk.internal.comm.socket.VSocketFactory;
import com.mivilin.rescuesdk.internal.session.init.RequestContentEnricher;
import com.mivilin.rescuesdk.internal.session.ws.WebsocketConnectedStateFactory;
import com.mivilin.rescuesdk.internal.survey.CustomerSurveyResolver;

import java.net.Socket;

/**
 * One connection of a session: its state machine and the sockets it talks to the server
 * through. Extensions add socket handlers, channel items, request enrichers and producers to
 * the sets declared here.
 */
public class ConnectedSessionModule extends AbstractModule {
    private final Module webserviceModule;

    public ConnectedSessionModule(Module webserviceModule) {
        this.webserviceModule = webserviceModule;
    }

    @Override
    protected void configure() {
        install(webserviceModule);
        bind(SessionImpl.class).in(Singleton.class);
        // The assisted-inject factory's methods that return State build an InitialState, with the
        // session passed by the caller and the rest taken from the injector.
        install(new FactoryModuleBuilder().implement(State.class, InitialState.class).build(InitialState.Factory.class));
        install(new FactoryModuleBuilder().build(DescriptorAcquiringState.Factory.class));
        // Connecting states always come from MultiConnectingStateFactory in this module.
        bind(ConnectingStateFactory.class).to(MultiConnectingStateFactory.class);
        // Any request for a websocket connected state throws UnsupportedOperationException at once
        // instead of building one.
        bind(WebsocketConnectedStateFactory.class).toInstance((session, descriptor) -> {
            throw new UnsupportedOperationException("This SDK connects through the gateway only");
        });
        // Socket::new binds to whichever Socket constructor matches the factory method's
        // parameters, so each call makes a new socket.
        bind(VSocketFactory.class).toInstance(Socket::new);
        bind(ConnectionFactory.class).toInstance(Connection::new);
        bind(VChannel.Factory.class).toInstance(VChannel::new);
        bind(CustomerSurveyResolver.Factory.class).toInstance(CustomerSurveyResolver::new);
        Multibinder.newSetBinder(binder(), SocketHandler.class);
        Multibinder.newSetBinder(binder(), VChannelItem.class, ChatChannels.class);
        Multibinder.newSetBinder(binder(), RequestContentEnricher.class);
        Multibinder.newSetBinder(binder(), Producer.class, AdditionalConnectedProducers.class);
        // Feature name to value map under the FeatureMap qualifier, declared with no entries here.
        MapBinder.newMapBinder(binder(), String.class, String.class, FeatureMap.class);
    }
}

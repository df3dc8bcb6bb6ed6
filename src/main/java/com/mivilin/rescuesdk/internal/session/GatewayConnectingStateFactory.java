/*
 * Guice-injected implementation of ConnectingStateFactory. It receives the shared collaborators
 * once, through its constructor. Each create call passes them, together with the per-call session
 * and descriptor, into a new GatewayConnectingState. So every session gets its own connecting
 * state and runner, built from the same dependencies.
 */
package com.mivilin.rescuesdk.internal.session;

import com.google.inject.Inject;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.internal.app.OsInfo;
import com.mivilin.rescuesdk.internal.chat.ChatChannels;
import com.mivilin.rescuesdk.internal.comm.ConnectionFactory;
import com.mivilin.rescuesdk.internal.comm.VChannel;
import com.mivilin.rescuesdk.internal.comm.VChannelItem;
import com.mivilin.rescuesdk.internal.comm.gateway.GatewaySelector;
import com.mivilin.rescuesdk.internal.comm.gateway.HistoryId;
import com.mivilin.rescuesdk.internal.comm.socket.SocketHandler;
import com.mivilin.rescuesdk.internal.comm.socket.VSocketFactory;
import com.mivilin.rescuesdk.internal.session.init.SessionDescriptor;
import com.mivilin.rescuesdk.internal.survey.CustomerSurveyResolver;

import java.util.Set;
import java.util.concurrent.ExecutorService;

public class GatewayConnectingStateFactory implements ConnectingStateFactory {

    private final ExecutorService executor;
    private final HistoryId historyId;
    private final EventDispatcher mainBus;
    private final OsInfo osInfo;
    private final VSocketFactory vSocketFactory;
    private final VChannel.Factory vChannelFactory;
    private final Set<SocketHandler> socketHandlers;
    private final CustomerSurveyResolver.Factory customerSurveyFactory;
    private final GatewaySelector gatewaySelector;
    private final ConnectionFactory connectionFactory;
    private final Set<VChannelItem> chatChannelItems;

    /**
     * The parameter order differs from the state's constructor: gatewaySelector comes before
     * customerSurveyFactory here, while create() passes them in the state's order.
     */
    @Inject
    public GatewayConnectingStateFactory(ExecutorService executor,
                                         HistoryId historyId,
                                         EventDispatcher mainBus,
                                         OsInfo osInfo,
                                         VSocketFactory vSocketFactory,
                                         VChannel.Factory vChannelFactory,
                                         Set<SocketHandler> socketHandlers,
                                         GatewaySelector gatewaySelector,
                                         CustomerSurveyResolver.Factory customerSurveyFactory,
                                         ConnectionFactory connectionFactory,
                                         @ChatChannels Set<VChannelItem> chatChannelItems) {
        this.executor = executor;
        this.historyId = historyId;
        this.mainBus = mainBus;
        this.osInfo = osInfo;
        this.vSocketFactory = vSocketFactory;
        this.vChannelFactory = vChannelFactory;
        this.socketHandlers = socketHandlers;
        this.customerSurveyFactory = customerSurveyFactory;
        this.gatewaySelector = gatewaySelector;
        this.connectionFactory = connectionFactory;
        // The injected set is stored as is. GatewayConnectingState copies it before adding a chat
        // file transfer, so transfers from one connection never reach this set or later states.
        this.chatChannelItems = chatChannelItems;
    }


    @Override
    public State create(SessionImpl session, SessionDescriptor sessionDescriptor) {
        // Calls the constructor directly rather than through assisted injection. The @Assisted
        // markers on the state's constructor therefore play no part on this path, and session and
        // descriptor are simply the last two arguments.
        return new GatewayConnectingState(
                executor,
                historyId,
                mainBus,
                osInfo,
                vSocketFactory,
                vChannelFactory,
                socketHandlers,
                customerSurveyFactory,
                connectionFactory,
                chatChannelItems,
                gatewaySelector,
                session,
                sessionDescriptor);
    }
}

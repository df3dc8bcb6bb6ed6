/*
 * Session state that builds and opens the gateway connection for one session descriptor. task()
 * wraps a GatewayConnectorTask in a CancellableTaskRunner. Its long-running step wires counting
 * sockets, socket handlers, the chat handler, the customer survey, reconnect scheduling and the
 * gateway client, subscribing each listener to the main bus. Its atomic step then installs
 * GatewayConnectedState and calls gatewayClient.connect(). The atomic step reads fields that only
 * the long-running step sets, so it relies on being run after that step. disconnect() cancels the
 * runner when one exists and dispatches DisconnectedEvent afterwards.
 */
package com.mivilin.rescuesdk.internal.session;

import com.google.inject.assistedinject.Assisted;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.session.event.DisconnectedEvent;
import com.mivilin.rescuesdk.internal.app.OsInfo;
import com.mivilin.rescuesdk.internal.chat.ChatChannels;
import com.mivilin.rescuesdk.internal.chat.ChatFileTransferImpl;
import com.mivilin.rescuesdk.internal.chat.ChatSocketHandler;
import com.mivilin.rescuesdk.internal.comm.AggregatingTrafficCounter;
import com.mivilin.rescuesdk.internal.comm.ConnectionFactory;
import com.mivilin.rescuesdk.internal.comm.DataSocketHandlerImpl;
import com.mivilin.rescuesdk.internal.comm.Disconnectable;
import com.mivilin.rescuesdk.internal.comm.VChannel;
import com.mivilin.rescuesdk.internal.comm.VChannelItem;
import com.mivilin.rescuesdk.internal.comm.common.ReconnectScheduler;
import com.mivilin.rescuesdk.internal.comm.common.ReconnectSchedulerImpl;
import com.mivilin.rescuesdk.internal.comm.common.Reconnector;
import com.mivilin.rescuesdk.internal.comm.common.ReconnectorImpl;
import com.mivilin.rescuesdk.internal.comm.gateway.GatewayClient;
import com.mivilin.rescuesdk.internal.comm.gateway.GatewayClientFactory;
import com.mivilin.rescuesdk.internal.comm.gateway.GatewayConnectFailedException;
import com.mivilin.rescuesdk.internal.comm.gateway.GatewaySelector;
import com.mivilin.rescuesdk.internal.comm.gateway.HistoryId;
import com.mivilin.rescuesdk.internal.comm.gateway.event.GatewayConnectFailedEvent;
import com.mivilin.rescuesdk.internal.comm.socket.CountingSocketFactory;
import com.mivilin.rescuesdk.internal.comm.socket.SocketHandler;
import com.mivilin.rescuesdk.internal.comm.socket.VSocketFactory;
import com.mivilin.rescuesdk.internal.session.init.SessionDescriptor;
import com.mivilin.rescuesdk.internal.survey.CustomerSurveyDisconnectable;
import com.mivilin.rescuesdk.internal.survey.CustomerSurveyResolver;
import com.mivilin.rescuesdk.internal.util.CancellableTaskRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Inject;

public final class GatewayConnectingState extends BaseState {

    private final ExecutorService executor;
    private final HistoryId historyId;
    private final EventDispatcher mainBus;
    private final OsInfo osInfo;
    private final VSocketFactory vSocketFactory;
    private VChannel.Factory vChannelFactory;
    private final Set<SocketHandler> socketHandlers;
    private final CustomerSurveyResolver.Factory customerSurveyFactory;
    private final ConnectionFactory connectionFactory;
    private final Set<VChannelItem> chatChannelItems;
    private final GatewaySelector gatewaySelector;

    private SessionImpl session;
    private SessionDescriptor descriptor;
    /**
     * Set only by task(). Null means no connection work exists yet, which disconnect() treats as
     * nothing to cancel.
     */
    private CancellableTaskRunner task;

    @Inject
    public GatewayConnectingState(
            ExecutorService executor,
            HistoryId historyId,
            EventDispatcher mainBus,
            OsInfo osInfo,
            VSocketFactory vSocketFactory,
            VChannel.Factory vChannelFactory,
            Set<SocketHandler> socketHandlers,
            CustomerSurveyResolver.Factory customerSurveyFactory,
            ConnectionFactory connectionFactory,
            @ChatChannels Set<VChannelItem> chatChannelItems,
            GatewaySelector gatewaySelector,
            @Assisted SessionImpl session,
            @Assisted SessionDescriptor descriptor) {
        this.executor = executor;
        this.historyId = historyId;
        this.mainBus = mainBus;
        this.osInfo = osInfo;
        this.vSocketFactory = vSocketFactory;
        this.vChannelFactory = vChannelFactory;
        this.socketHandlers = socketHandlers;
        this.customerSurveyFactory = customerSurveyFactory;
        this.connectionFactory = connectionFactory;
        // Copied because newChatRequestListener adds the chat file transfer to this set. The copy
        // keeps the factory's injected set from growing with each connection.
        this.chatChannelItems = new HashSet<>(chatChannelItems);
        this.gatewaySelector = gatewaySelector;
        this.session = session;
        this.descriptor = descriptor;
    }

    @Override
    public void disconnect() {
        // Read once into a local, so the null check and the cancel call use the same runner even
        // if task() replaces the field meanwhile.
        CancellableTaskRunner task = this.task;

        if (task != null) {
            // DisconnectedEvent waits for the cancel callback, so listeners hear of it only after
            // the runner reports the cancel as finished.
            task.requestCancel(new CancellableTaskRunner.CancelCallback() {
                @Override
                public void onCancelFinished() {
                    mainBus.dispatch(new DisconnectedEvent(session));
                }
            });
        } else {
            // No runner was created, so there is nothing to stop and the event is dispatched at
            // once.
            mainBus.dispatch(new DisconnectedEvent(session));
        }
    }

    @Override
    public Runnable task() {
        // Each call builds a new runner and replaces the stored one, so disconnect() only ever
        // cancels the most recent one.
        task = new CancellableTaskRunner<>(new GatewayConnectorTask(descriptor, socketHandlers, connectionFactory, customerSurveyFactory, gatewaySelector));
        return this.task;
    }

    /**
     * The constructor arguments copy outer fields. The bus, executor, session and the socket and
     * channel factories are read directly from the enclosing state.
     */
    class GatewayConnectorTask implements CancellableTaskRunner.Task<Void> {
        private SessionDescriptor descriptor;
        private Set<SocketHandler> socketHandlers;
        private ConnectionFactory connectionFactory;
        private CustomerSurveyResolver.Factory customerSurveyFactory;
        private GatewaySelector gatewaySelector;

        /**
         * Set by performLongRunningTask and read by performAtomicTask; they stay null until the
         * long-running step has run.
         */
        private ChatSocketHandler chatRequestListener;
        private CustomerSurveyDisconnectable surveyDisconnectable;
        private ChatFileTransferImpl chatFileTransfer;
        private GatewayClient gatewayClient;

        public GatewayConnectorTask(SessionDescriptor descriptor,
                                    Set<SocketHandler> socketHandlers,
                                    ConnectionFactory connectionFactory,
                                    CustomerSurveyResolver.Factory customerSurveyFactory,
                                    GatewaySelector gatewaySelector) {
            this.descriptor = descriptor;
            this.socketHandlers = socketHandlers;
            this.connectionFactory = connectionFactory;
            this.customerSurveyFactory = customerSurveyFactory;
            this.gatewaySelector = gatewaySelector;
        }

        @Override
        public void performAtomicTask(Void param) {
            // The survey disconnectable goes in before the gateway client, so the connected
            // state's cleanup disconnects the survey first.
            List<Disconnectable> disconnectables = new ArrayList<>();
            disconnectables.add(surveyDisconnectable);
            disconnectables.add(gatewayClient);
            GatewayConnectedState connectedState = new GatewayConnectedState(session, chatFileTransfer, chatRequestListener, mainBus, disconnectables, executor);

            // Subscribed before becoming the session state, so its handlers for chat connection
            // and closed-by-tech events are in place before connect() can produce events.
            mainBus.add(connectedState);

            session.setState(connectedState);

            try {
                gatewayClient.connect();
            } catch (GatewayConnectFailedException e) {
                mainBus.dispatch(new GatewayConnectFailedEvent(e));
            }
        }

        @Override
        public Void performLongRunningTask() {
            AggregatingTrafficCounter trafficCounter = session.getTrafficCounter();
            // Sockets made through this factory count their bytes into the session's traffic
            // counter. TrafficReporterManager is subscribed with that same counter.
            CountingSocketFactory countingSocketFactory = new CountingSocketFactory(vSocketFactory, trafficCounter);

            mainBus.add(new TrafficReporterManager(trafficCounter));

            // Handler list given to DataSocketHandlerImpl: the chat handler first, then each
            // injected handler, and each injected handler is also subscribed to the bus.
            List<SocketHandler> disconnectSocketHandlers = new ArrayList<>();

            chatRequestListener = newChatRequestListener();
            disconnectSocketHandlers.add(chatRequestListener);
            for (SocketHandler socketHandler : socketHandlers) {
                disconnectSocketHandlers.add(socketHandler);
                mainBus.add(socketHandler);
            }

            DataSocketHandlerImpl dataSocketHandler = new DataSocketHandlerImpl(
                    executor,
                    countingSocketFactory,
                    disconnectSocketHandlers,
                    connectionFactory,
                    descriptor.getSessionId()
            );

            CustomerSurveyResolver cs = customerSurveyFactory.create(descriptor);
            mainBus.add(cs);

            // Wraps the resolver so it can be disconnected on the executor and so it can report a
            // URL when it disconnects.
            surveyDisconnectable = new CustomerSurveyDisconnectable(cs, executor);

            // Two separate single-thread scheduled pools: one drives the Reconnector, the other
            // the ReconnectScheduler.
            Reconnector reconnector = new ReconnectorImpl(Executors.newScheduledThreadPool(1));
            ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
            ReconnectScheduler reconnectScheduler = new ReconnectSchedulerImpl(session, scheduledExecutorService, reconnector, mainBus);

            gatewayClient = new GatewayClientFactory(
                    countingSocketFactory,
                    historyId,
                    descriptor,
                    dataSocketHandler,
                    osInfo,
                    mainBus,
                    gatewaySelector,
                    reconnectScheduler
            ).newInstance();

            // A reconnect reuses gatewayClient.connect(). Any exception, not only
            // GatewayConnectFailedException, is reported to the listener as a failed reconnect.
            reconnector.addReconnectable(reconnectListener -> {
                try {
                    gatewayClient.connect();
                    reconnectListener.onReconnected();
                } catch (Exception e) {
                    reconnectListener.onReconnectFailed(e);
                }
            });

            // Once the gateway client disconnects, pending reconnect scheduling is cancelled.
            gatewayClient.addDisconnectedListener(reconnectScheduler::cancel);

            // DisconnectedEvent is chained so that it is dispatched only after the gateway client
            // has disconnected and then the survey disconnectable has too, and it carries the
            // survey's URL.
            gatewayClient.addDisconnectedListener(new Disconnectable.Listener() {
                @Override
                public void onDisconnected() {
                    surveyDisconnectable.addDisconnectedListener(new Disconnectable.Listener() {
                        @Override
                        public void onDisconnected() {
                            mainBus.dispatch(new DisconnectedEvent(session, surveyDisconnectable.getUrl()));
                        }
                    });
                }
            });

            mainBus.add(dataSocketHandler);

            ChatSocketCloseEventAdapter chatSocketCloseEventAdapter = new ChatSocketCloseEventAdapter(session, mainBus);
            mainBus.add(chatSocketCloseEventAdapter);

            // Subscribed to mainBus with mainBus as its target, so gateway failures come back on
            // the same bus as NetworkErrorEvent.
            GatewayErrorToConnectionErrorAdapter gatewayErrorToConnectionErrorAdapter = new GatewayErrorToConnectionErrorAdapter(session, mainBus);
            mainBus.add(gatewayErrorToConnectionErrorAdapter);

            // Void has no instance, so null is the only possible result.
            return null;
        }

        /**
         * Creates a fresh ChatFileTransferImpl and keeps it in a field for the connected state.
         * Adding it to chatChannelItems changes only this state's copy of the set. The chat
         * handler is given a list snapshot of that set.
         */
        private ChatSocketHandler newChatRequestListener() {
            chatFileTransfer = new ChatFileTransferImpl();

            chatChannelItems.add(chatFileTransfer);

            return new ChatSocketHandler(
                    executor,
                    new ArrayList<>(chatChannelItems),
                    mainBus,
                    vChannelFactory
            );
        }
    }
}

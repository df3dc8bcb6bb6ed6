/*
 * Everything in run happens on one background thread, while pause, resume and disconnect arrive
 * from other threads; the streamer, event strategy and paused flag they share are touched only in
 * synchronized methods. A future hands the permission answer from the requestor's callback to the
 * waiting thread, and disconnecting completes it as refused so the wait ends. However run exits,
 * it stops streaming, closes the connection and reports the disconnect, in that order.
 */
package com.mivilin.rescuesdk.internal.streaming;

import com.mivilin.rescuesdk.api.streaming.StreamingClient;
import com.mivilin.rescuesdk.internal.comm.AbstractDisconnectable;
import com.mivilin.rescuesdk.internal.comm.Connection;
import com.mivilin.rescuesdk.internal.comm.VChannel;
import com.mivilin.rescuesdk.internal.comm.VChannelItem;
import com.mivilin.rescuesdk.internal.streaming.comm.Options;
import com.mivilin.rescuesdk.internal.streaming.comm.RcPacketHandler;
import com.mivilin.rescuesdk.internal.streaming.comm.RcPacketSenderImpl;
import com.mivilin.rescuesdk.internal.streaming.comm.RemoteControlChannelItem;
import com.mivilin.rescuesdk.internal.streaming.comm.RemoteViewInitProtocol;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.PacketParser;
import com.mivilin.rescuesdk.internal.streaming.exceptions.RcCreationFailure;
import com.mivilin.rescuesdk.internal.streaming.screenstreaming.ContentStreamer;
import com.mivilin.rescuesdk.internal.util.log.InternalLoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;

/**
 * Runs one remote-control connection on its own thread: asks the user's permission (a refusal
 * sends the denied message), negotiates the options, opens the remote-control channel with the
 * configuration's packet handlers and content streamer, and receives until the connection ends.
 * Streaming started, paused, resumed and stopped are reported through the configuration's event
 * strategy, with this client as the handle the app pauses and resumes with.
 */
public class InternalRemoteControlClient extends AbstractDisconnectable implements StreamingClient {
    private final Logger logger = InternalLoggerFactory.getLogger(getClass());

    private final Connection connection;
    private final RemoteViewConfiguration configuration;
    private final Map<Integer, PacketParser> packetParsersByType;
    /**
     * Completed once, by the permission callback or as false by requestDisconnect;
     * CompletableFuture ignores later completions, so the first answer wins.
     */
    private final CompletableFuture<Boolean> permission = new CompletableFuture<>();
    /**
     * Null until startStreaming runs and again after stopStreaming; pause and resume touch the
     * streamer and dispatch events only while it is set.
     */
    private ContentStreamer contentStreamer;
    private RemoteViewEventStrategy eventStrategy;
    private boolean paused;

    public InternalRemoteControlClient(Connection connection, RemoteViewConfiguration configuration,
                                       Map<Integer, PacketParser> packetParsersByType, boolean paused) {
        this.connection = connection;
        this.configuration = configuration;
        this.packetParsersByType = packetParsersByType;
        this.paused = paused;
    }

    public void start() {
        new Thread(this::run, "RemoteControlClient").start();
    }

    @Override
    public synchronized void pause() {
        paused = true;
        if (contentStreamer != null) {
            contentStreamer.pause();
            // Before streaming starts only the flag records the pause; startStreaming then pauses
            // the streamer but dispatches just the started event.
            eventStrategy.dispatchPausedEvent(this);
        }
    }

    @Override
    public synchronized void resume() {
        paused = false;
        if (contentStreamer != null) {
            contentStreamer.resume();
            eventStrategy.dispatchResumedEvent(this);
        }
    }

    @Override
    protected void requestDisconnect() {
        // Ends a pending permission request as refused and the receive loop with the socket.
        permission.complete(false);
        connection.close();
    }

    private void run() {
        try {
            // Created before the permission question because a refusal needs it to send the denied
            // message.
            RemoteViewInitProtocol initProtocol = configuration.createInitProtocol(connection);
            configuration.createPermissionStrategy().askPermission(new RcPermissionRequestor.Callback() {
                @Override
                public void onGranted() {
                    permission.complete(true);
                }

                @Override
                public void onDenied() {
                    permission.complete(false);
                }
            });
            // Blocks this thread until the user answers or the client is disconnected;
            // InterruptedException or ExecutionException from get is logged below as a failure.
            if (!permission.get()) {
                initProtocol.sendDeniedMessage();
                return;
            }
            Options options = initProtocol.negotiateOptions();

            // Kept as a list that can still grow, because the streamer may be appended below after
            // the channel item has been built with it.
            List<RcPacketHandler> packetHandlers = new CopyOnWriteArrayList<>(configuration.createPacketHandlers());
            RemoteControlChannelItem channelItem = new RemoteControlChannelItem(packetParsersByType, packetHandlers);
            List<VChannelItem> channelItems = new ArrayList<>();
            channelItems.add(channelItem);
            channelItems.addAll(configuration.createAdditionalChannels());
            VChannel channel = new VChannel(connection, channelItems);

            ContentStreamer streamer = configuration.createContentStreamer(new RcPacketSenderImpl(channelItem));
            if (streamer instanceof RcPacketHandler) {
                packetHandlers.add((RcPacketHandler) streamer);
            }
            // An interruption of the streaming is treated as a disconnect request for the whole
            // client.
            streamer.setOnInterruptedListener(this::disconnect);
            startStreaming(streamer, options);
            // Blocks handling incoming packets until the connection ends; an IOException from here
            // or earlier is logged at info level as the connection ending, not as a failure.
            channel.receive();
        } catch (IOException e) {
            logger.info("Remote control connection ended: {}", e.toString());
        } catch (RcCreationFailure | InterruptedException | ExecutionException e) {
            logger.error("Remote control failed", e);
        } finally {
            // Also runs after the denied return; stopStreaming does nothing when no streamer was
            // set, so the stopped event follows only a started one.
            stopStreaming();
            connection.close();
            dispatchDisconnected();
        }
    }

    private synchronized void startStreaming(ContentStreamer streamer, Options options) {
        // Until this point the strategy is null, which is why pause and resume check
        // contentStreamer before using it.
        eventStrategy = configuration.createEventDispatchStrategy();
        contentStreamer = streamer;
        // Starts first, then pauses if a pause was requested earlier, so the streamer always
        // begins from a started state.
        streamer.start(options.confirmedOptions());
        if (paused) {
            streamer.pause();
        }
        eventStrategy.dispatchStartedEvent(this);
    }

    private synchronized void stopStreaming() {
        if (contentStreamer != null) {
            contentStreamer.stop();
            eventStrategy.dispatchStoppedEvent(this);
            contentStreamer = null;
        }
    }
}

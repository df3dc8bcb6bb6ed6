/*
 * Builds a complete media session stack around one MediaClientLib. It creates a network adapter
 * and the library's media session and attaches the injected session listener. It then builds
 * streaming-state updaters and a streaming session, and hands all of these to the mediator
 * factory. Last, it wires the data channel both ways: incoming messages go to the message
 * processor, and the streaming session sends through the mediator. Injected collaborators are
 * shared by every create() call, while the network, session, updaters, selector and mediator are
 * new each time.
 */
package com.mivilin.rescuesdk.internal.streaming.media;

import com.google.inject.Inject;
import com.mivilin.mediaclientlibjava.AudioOptions;
import com.mivilin.mediaclientlibjava.IMediaSessionListener;
import com.mivilin.mediaclientlibjava.MediaClientLib;
import com.mivilin.mediaclientlibjava.MediaSession;
import com.mivilin.rescuesdk.internal.streaming.StreamingSession;
import com.mivilin.rescuesdk.internal.streaming.StreamingSessionImpl;
import com.mivilin.rescuesdk.internal.streaming.StreamingStateUpdater;
import com.mivilin.rescuesdk.internal.streaming.comm.DataChannelStreamingMessageSender;
import com.mivilin.rescuesdk.internal.streaming.comm.FlatbufferStreamingMessageFactory;
import com.mivilin.rescuesdk.internal.streaming.comm.datachannel.MessageProcessor;
import com.mivilin.rescuesdk.internal.streaming.whiteboard2.MessageProcessorProxy;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

public class MediaSessionMediatorFactoryImpl implements MediaSessionMediatorFactory {

    @Inject
    public MediaSessionMediatorFactoryImpl(@MediaExecutor Executor mediaLibExecutor,
                                           FeaturesBuilder featureBuilder,
                                           Set<StreamingStateUpdater.Factory> updaterFactories,
                                           StreamingSessionImpl.Factory streamingSessionFactory,
                                           MaximizableResolutionSelector resolutionSelector,
                                           MediaSessionMediatorImpl.Factory mediaSessionMediatorFactory,
                                           IMediaSessionListener mediaSessionListener,
                                           MessageProcessor messageProcessor,
                                           FlatbufferStreamingMessageFactory streamingMessageFactory) {
        this.mediaLibExecutor = mediaLibExecutor;
        this.featureBuilder = featureBuilder;
        this.updaterFactories = updaterFactories;
        this.streamingSessionFactory = streamingSessionFactory;
        this.resolutionSelector = resolutionSelector;
        this.mediaSessionMediatorFactory = mediaSessionMediatorFactory;
        this.listener = mediaSessionListener;
        this.messageProcessor = messageProcessor;
        this.streamingMessageFactory = streamingMessageFactory;
    }

    @Override
    public MediaSessionMediator create(MediaClientLib mediaClientLib) {
        // This same network instance is given both to the library's media session and to the
        // mediator, which tie the two together.
        MediaSessionNetwork mediaSessionNetwork = new MediaSessionNetwork(mediaLibExecutor);
        AudioOptions audioOptions = new AudioOptions();
        // Features are rebuilt for each session, audio uses a default-constructed AudioOptions,
        // and the session name is a fixed label.
        MediaSession mediaSession = mediaClientLib.createMSMMediaSession(mediaSessionNetwork, featureBuilder.build(), audioOptions, "Rescue MediaSession");
        // The injected listener is one instance, so every session created here reports to the same
        // listener.
        mediaSession.setMediaSessionListener(listener);

        DeviceAndResolutionSelectorImpl deviceAndResolutionSelector = new DeviceAndResolutionSelectorImpl(resolutionSelector);

        // One updater per registered factory, each bound to this media session; the set is sized
        // to the factory count, and updaters that are equal collapse into one entry.
        Set<StreamingStateUpdater> updaterSet = new HashSet<>(updaterFactories.size());
        for (StreamingStateUpdater.Factory factory : updaterFactories) {
            updaterSet.add(factory.create(mediaSession));
        }
        StreamingSession streamingSession = streamingSessionFactory.create(updaterSet);

        // The mediator factory receives the network, the selector wrapping the injected resolution
        // selector, the streaming session and the media session built above.
        MediaSessionMediator mediator = mediaSessionMediatorFactory.create(mediaSessionNetwork, deviceAndResolutionSelector,
            streamingSession, mediaSession);
        // The technician's data channel messages go to the payload handlers, and the stream's
        // state messages can go back the same way.
        mediator.setDataChannelMessageListener(new MessageProcessorProxy(messageProcessor));
        // The streaming session's sender wraps the mediator, so this wiring has to wait until the
        // mediator has been built.
        streamingSession.setDataChannelMessageSender(new DataChannelStreamingMessageSender(mediator, streamingMessageFactory));
        return mediator;
    }

    private final MediaSessionMediatorImpl.Factory mediaSessionMediatorFactory;
    private final MaximizableResolutionSelector resolutionSelector;
    private final StreamingSessionImpl.Factory streamingSessionFactory;
    private final Set<StreamingStateUpdater.Factory> updaterFactories;
    private final Executor mediaLibExecutor;
    private final FeaturesBuilder featureBuilder;
    private final IMediaSessionListener listener;
    private final MessageProcessor messageProcessor;
    private final FlatbufferStreamingMessageFactory streamingMessageFactory;
}

/*
 * Wires the camera streaming feature into the injection graph through two modules:
 * MediaSessionModule, returned by bareModule, and this module itself, returned by connectedModule.
 * The bare module binds the extension, the mediator holder, camera, flashlight, renderer and
 * whiteboard pieces, and payload handlers. The connected one adds packet parsers, remote control
 * options, the remote control method, feature and view configuration entries, request enrichers
 * and the streaming module. Several providers reach state through the singleton
 * CameraStreamingExtensionInternal, so the whiteboard, the content streamer and the extension
 * share one mediator holder and one whiteboard decorator.
 */
package com.mivilin.rescuesdk.internal.ext;

import android.content.Context;

import com.annimon.stream.Stream;
import com.google.inject.AbstractModule;
import com.google.inject.Binder;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.multibindings.MultibindingsScanner;
import com.google.inject.multibindings.ProvidesIntoSet;
import com.google.inject.name.Named;
import com.mivilin.mediaclientlibjava.IMediaSessionListener;
import com.mivilin.rescuesdk.api.eventbus.Producer;
import com.mivilin.rescuesdk.api.ext.CameraStreamingExtension;
import com.mivilin.rescuesdk.api.streaming.camera.event.FlashlightAvailabilityStateEvent;
import com.mivilin.rescuesdk.api.streaming.camera.event.FlashlightStateEvent;
import com.mivilin.rescuesdk.internal.session.AdditionalBareProducers;
import com.mivilin.rescuesdk.internal.session.AdditionalConnectedProducers;
import com.mivilin.rescuesdk.internal.session.FeatureMap;
import com.mivilin.rescuesdk.internal.session.UiThread;
import com.mivilin.rescuesdk.internal.session.init.RequestContentEnricher;
import com.mivilin.rescuesdk.internal.session.ws.PayloadHandlerFactory;
import com.mivilin.rescuesdk.internal.streaming.MediaContentStreamerFactory;
import com.mivilin.rescuesdk.internal.streaming.MediaStreamConfiguration;
import com.mivilin.rescuesdk.internal.streaming.RemoteControlMethod;
import com.mivilin.rescuesdk.internal.streaming.RemoteViewConfiguration;
import com.mivilin.rescuesdk.internal.streaming.StreamingSession;
import com.mivilin.rescuesdk.internal.streaming.StreamingSessionExecutor;
import com.mivilin.rescuesdk.internal.streaming.StreamingSessionImpl;
import com.mivilin.rescuesdk.internal.streaming.StreamingStateUpdater;
import com.mivilin.rescuesdk.internal.streaming.VideoStreamingStateUpdater;
import com.mivilin.rescuesdk.internal.streaming.comm.RcOption;
import com.mivilin.rescuesdk.internal.streaming.comm.RcOptions;
import com.mivilin.rescuesdk.internal.streaming.comm.RcPacketSender;
import com.mivilin.rescuesdk.internal.streaming.comm.datachannel.Base64BinaryConverter;
import com.mivilin.rescuesdk.internal.streaming.comm.datachannel.BinaryConverter;
import com.mivilin.rescuesdk.internal.streaming.comm.datachannel.MessageConverter;
import com.mivilin.rescuesdk.internal.streaming.comm.datachannel.MessageConverterImpl;
import com.mivilin.rescuesdk.internal.streaming.comm.datachannel.MessageProcessor;
import com.mivilin.rescuesdk.internal.streaming.comm.datachannel.MessageProcessorImpl;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.CameraStreamRemoteControlMethod;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.MediaSessionMessagePacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.PacketParser;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.WhiteBoardSegmentClearPacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.WhiteBoardSegmentPointPacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.WhiteBoardSegmentTransformationPacket;
import com.mivilin.rescuesdk.internal.streaming.flash.FlashSwitcher;
import com.mivilin.rescuesdk.internal.streaming.flash.FlashSwitcherImpl;
import com.mivilin.rescuesdk.internal.streaming.freeze.FreezePayloadHandler;
import com.mivilin.rescuesdk.internal.streaming.freeze.Freezeable;
import com.mivilin.rescuesdk.internal.streaming.media.BestEffortResolutionSelector;
import com.mivilin.rescuesdk.internal.streaming.media.DefaultFeaturesBuilder;
import com.mivilin.rescuesdk.internal.streaming.media.DisplayRatioProvider;
import com.mivilin.rescuesdk.internal.streaming.media.DisplayRatioProviderImpl;
import com.mivilin.rescuesdk.internal.streaming.media.FeaturesBuilder;
import com.mivilin.rescuesdk.internal.streaming.media.LazyObjectHolder;
import com.mivilin.rescuesdk.internal.streaming.media.LazyObjectHolderImpl;
import com.mivilin.rescuesdk.internal.streaming.media.MaximizableResolutionSelector;
import com.mivilin.rescuesdk.internal.streaming.media.MediaClientLibFactory;
import com.mivilin.rescuesdk.internal.streaming.media.MediaClientLibLifecycleStrategy;
import com.mivilin.rescuesdk.internal.streaming.media.MediaContentStreamer;
import com.mivilin.rescuesdk.internal.streaming.media.MediaExecutor;
import com.mivilin.rescuesdk.internal.streaming.media.MediaSessionEventSource;
import com.mivilin.rescuesdk.internal.streaming.media.MediaSessionMediator;
import com.mivilin.rescuesdk.internal.streaming.media.MediaSessionMediatorFactory;
import com.mivilin.rescuesdk.internal.streaming.media.MediaSessionMediatorFactoryImpl;
import com.mivilin.rescuesdk.internal.streaming.media.MediaSessionMediatorImpl;
import com.mivilin.rescuesdk.internal.streaming.media.MediaSessionMediatorLifecycleStrategy;
import com.mivilin.rescuesdk.internal.streaming.media.RendererDecorations;
import com.mivilin.rescuesdk.internal.streaming.media.ThreadSafeMediaClientLibFactory;
import com.mivilin.rescuesdk.internal.streaming.renderer.BackgroundProcessorRendererDecorator;
import com.mivilin.rescuesdk.internal.streaming.renderer.BlurableImageRenderer;
import com.mivilin.rescuesdk.internal.streaming.renderer.CameraStreamViewAdapter;
import com.mivilin.rescuesdk.internal.streaming.renderer.CameraStreamViewAdapterImpl;
import com.mivilin.rescuesdk.internal.streaming.renderer.MainThreadVideoBlurLevelControllerDecorator;
import com.mivilin.rescuesdk.internal.streaming.renderer.VideoBlurLevelControllerFactory;
import com.mivilin.rescuesdk.internal.streaming.renderer.VideoBlurLevelControllerFactoryImpl;
import com.mivilin.rescuesdk.internal.streaming.whiteboard.AdvancedWhiteBoard;
import com.mivilin.rescuesdk.internal.streaming.whiteboard2.Whiteboard2;
import com.mivilin.rescuesdk.internal.streaming.whiteboard2.Whiteboard2PayloadHandler;
import com.mivilin.rescuesdk.internal.streaming.whiteboard2.Whiteboard2ShapeConverter;
import com.mivilin.rescuesdk.internal.streaming.whiteboard2.Whiteboard2ShapeConverterImpl;
import com.mivilin.rescuesdk.internal.util.NoOp;
import com.mivilin.rescuesdk.internal.utils.CameraUtils;
import com.mivilin.rescuesdk.internal.utils.DecoratorBuilder;
import com.mivilin.rescuesdk.internal.utils.GlUtils;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.webrtc_lmi.CameraEnumerator;
import org.webrtc_lmi.EglBase;
import org.webrtc_lmi.Flashlight;
import org.webrtc_lmi.FlashlightCamera1Enumerator;
import org.webrtc_lmi.SurfaceTextureHelper;

public class CameraStreamingModule extends AbstractModule implements ExtensionModule {
    /**
     * Binding name for the boolean supplied by provideHasFlashlight.
     */
    public static final String HAS_FLASHLIGHT = "hasFlashlight";
    /**
     * Binding name that keeps the factory calling the media client library directly apart from the
     * unqualified MediaClientLibFactory binding.
     */
    public static final String RAW = "raw";


    /**
     * Static, so every module instance shares this one executor; provideMediaSessionMediatorHolder
     * passes it to both nested holders and to the library lifecycle strategy.
     */
    static Executor mediaLibSingleThreadedExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected void configure() {
        // The packet parser map and the remote control option set come from inner modules
        // installed here, so they belong to the connected module.
        install(new MediaPacketHandlerModule());
        bind(RemoteControlMethod.class)
                .to(CameraStreamRemoteControlMethod.class)
                .in(Singleton.class);
        install(new RcOptionModule());
        // Keyed contributions, so other modules can add entries to the same maps under other keys.
        // The feature entry carries the FeatureMap annotation and joins only the String map bound
        // with that annotation.
        MapBinder.newMapBinder(binder(), String.class, RemoteViewConfiguration.class)
                .addBinding("MEDIA_STREAM").to(MediaStreamConfiguration.class);
        MapBinder.newMapBinder(binder(), String.class, String.class, FeatureMap.class)
                .addBinding("MediaStream").toInstance("enabled");
        Multibinder<RequestContentEnricher> requestContentEnricherBinder =
                Multibinder.newSetBinder(binder(), RequestContentEnricher.class);
        requestContentEnricherBinder.addBinding()
                .to(MediaSessionSupportIndicatorRequestContentEnricher.class);
        requestContentEnricherBinder.addBinding()
                .to(VideoSupportIndicatorRequestContentEnricher.class);
        // The flashlight state producer joins the connected set, while the flashlight availability
        // producer is added to the bare set in MediaSessionModule.
        Multibinder.newSetBinder(binder(),
                Producer.class, AdditionalConnectedProducers.class)
                .addBinding()
                .toInstance(Producer.forClass(FlashlightStateEvent.class));
        install(new StreamingModule());
    }

    /**
     * Returns the decorator of the singleton internal extension, not the current view's
     * whiteboard, so the injected object keeps delegating to whatever view startRendering attaches
     * later.
     */
    @Provides
    protected AdvancedWhiteBoard provideAdvancedWhiteboard(
            CameraStreamingExtensionInternal cameraStreamingExtensionInternal
    ) {
        return cameraStreamingExtensionInternal.getWhiteboard();
    }

    @Override
    public com.google.inject.Module bareModule() {
        return new MediaSessionModule();
    }

    @Provides
    protected MediaContentStreamerFactory provideMediaContentStreamerFactory(
            CameraStreamingExtensionInternal cameraStreamingExtensionInternal
    ) {
        // Each streamer created gets the caller's outbound sender together with the internal
        // extension's shared mediator holder.
        return new MediaContentStreamerFactory() {
            @Override
            public MediaContentStreamer create(RcPacketSender outboundRcPacketSender) {
                return new MediaContentStreamer(
                        outboundRcPacketSender, cameraStreamingExtensionInternal.getMediaSessionMediatorHolder()
                );
            }
        };
    }

    @Override
    public com.google.inject.Module connectedModule() {
        return this;
    }

    private static class MediaSessionModule extends AbstractModule {
        @Override
        protected void configure() {
            // The scanner is installed so that methods annotated with ProvidesIntoSet, such as
            // provideRendererDecoration below, add their results to multibound sets.
            install(MultibindingsScanner.asModule());
            // FactoryModuleBuilder generates assisted-inject implementations of the factory
            // interfaces. Where implement is given, create returns that concrete class for the
            // interface; for example, the CameraStreamViewAdapter factory produces
            // CameraStreamViewAdapterImpl from a view.
            install(new FactoryModuleBuilder()
                    .build(BackgroundProcessorRendererDecorator.Factory.class)
            );
            Multibinder<PayloadHandlerFactory> payloadHandlerFactoryBinder =
                    Multibinder.newSetBinder(binder(), PayloadHandlerFactory.class);
            payloadHandlerFactoryBinder.addBinding()
                    .to(Whiteboard2PayloadHandler.Factory.class);
            payloadHandlerFactoryBinder.addBinding()
                    .to(FreezePayloadHandler.Factory.class);
            bind(MessageConverter.class)
                    .to(MessageConverterImpl.class);
            bind(BinaryConverter.class)
                    .to(Base64BinaryConverter.class);
            bind(Whiteboard2ShapeConverter.class)
                    .to(Whiteboard2ShapeConverterImpl.class);
            bind(MessageProcessor.class)
                    .to(MessageProcessorImpl.class);
            install(new FactoryModuleBuilder()
                    .implement(MediaSessionMediator.class, MediaSessionMediatorImpl.class)
                    .build(MediaSessionMediatorImpl.Factory.class)
            );

            install(new GfxModule());

            bind(FeaturesBuilder.class).to(DefaultFeaturesBuilder.class);
            // Singleton, so the unqualified MediaClientLibFactory and the MediaExecutor executor
            // both come from the same instance.
            bind(ThreadSafeMediaClientLibFactory.class)
                    .in(Singleton.class);
            // The map entry points at the CameraStreamingExtension key, which is bound as a
            // singleton just below. Lookups through the Extensions map and direct injection
            // therefore yield the same CameraStreamingExtensionImpl.
            MapBinder.newMapBinder(binder(), Class.class, Object.class, Extensions.class)
                    .addBinding(CameraStreamingExtension.class)
                    .to(CameraStreamingExtension.class)
                    .in(Singleton.class);
            bind(CameraStreamingExtension.class)
                    .to(CameraStreamingExtensionImpl.class)
                    .in(Singleton.class);
            // One instance per injector; the whiteboard, content streamer and Whiteboard2
            // providers rely on this to share its holder and decorator.
            bind(CameraStreamingExtensionInternal.class)
                    .in(Singleton.class);

            install(new FactoryModuleBuilder()
                    .implement(FlashSwitcher.class, FlashSwitcherImpl.class)
                    .build(FlashSwitcherImpl.Factory.class)
            );

            // The assisted factory is built here and also added to the
            // StreamingStateUpdater.Factory set, so anything collecting that set receives the
            // video updater factory.
            install(new FactoryModuleBuilder()
                    .implement(StreamingStateUpdater.class, VideoStreamingStateUpdater.class)
                    .build(VideoStreamingStateUpdater.Factory.class)
            );
            Multibinder.newSetBinder(binder(), StreamingStateUpdater.Factory.class)
                    .addBinding()
                    .to(VideoStreamingStateUpdater.Factory.class);

            Multibinder.newSetBinder(binder(),
                    Producer.class, AdditionalBareProducers.class)
                    .addBinding()
                    .toInstance(Producer.forClass(FlashlightAvailabilityStateEvent.class));

            install(new FactoryModuleBuilder()
                    .implement(StreamingSession.class, StreamingSessionImpl.class)
                    .build(StreamingSessionImpl.Factory.class)
            );
            bind(Freezeable.class).to(MediaSessionProxyingFreezable.class);
            bind(MediaSessionMediatorFactory.class).to(MediaSessionMediatorFactoryImpl.class);
            install(new FactoryModuleBuilder()
                    .implement(CameraStreamViewAdapter.class, CameraStreamViewAdapterImpl.class)
                    .build(CameraStreamViewAdapter.Factory.class)
            );
            bind(DisplayRatioProvider.class).to(DisplayRatioProviderImpl.class);
            bind(MaximizableResolutionSelector.class).to(BestEffortResolutionSelector.class);

            // Wherever an IMediaSessionListener is injected, media session events go to
            // MediaSessionEventSource.
            bind(IMediaSessionListener.class).to(MediaSessionEventSource.class);
        }

        @Provides
        protected DecoratorBuilder<BlurableImageRenderer> provideDecoratorBuilder(
                Set<DecoratorBuilder.Decoration<BlurableImageRenderer>> decorations
        ) {
            // Applies every contributed decoration to one builder, in the set's iteration order.
            // This module contributes only the persisting decoration, so other decorations come
            // only from other modules.
            DecoratorBuilder<BlurableImageRenderer> decoratorBuilder =
                    DecoratorBuilder.forClass(BlurableImageRenderer.class);
            Stream.of(decorations).forEach(decoratorBuilder::decorate);
            return decoratorBuilder;
        }

        /**
         * Not scoped, so each injection of a SingleThread executor gets a new single-thread
         * executor, separate from the static one above.
         */
        @Provides
        @SingleThread
        protected Executor provideSingleThreadExecutor() {
            return Executors.newSingleThreadExecutor();
        }

        @Provides
        @Named(RAW)
        public MediaClientLibFactory provideMediaClientLibFactory(Context context) {
            // The lambda captures the injected Context and defers creating the library until the
            // factory is called.
            return () -> com.mivilin.mediaclientlibjava.MediaClientLibFactory.create(context);
        }

        @Provides
        @MediaExecutor
        public Executor provideMediaExecutor(ThreadSafeMediaClientLibFactory factory) {
            return factory.getExecutor();
        }

        @Provides
        @Named(HAS_FLASHLIGHT)
        public boolean provideHasFlashlight(Context context) {
            return CameraUtils.hasFlashLight(context);
        }

        @ProvidesIntoSet
        protected DecoratorBuilder.Decoration<BlurableImageRenderer> provideRendererDecoration() {
            return new RendererDecorations.PersitingDecoration();
        }

        /**
         * A Provider is injected instead of the extension itself, so the internal extension is
         * resolved only when LazyWhiteboard2Impl calls it.
         */
        @Provides
        protected Whiteboard2 provideWhiteboard2(
                Provider<CameraStreamingExtensionInternal> cameraStreamingExtensionInternalProvider
        ) {
            return new LazyWhiteboard2Impl(cameraStreamingExtensionInternalProvider);
        }

        @Provides
        @Singleton
        public LazyObjectHolder<MediaSessionMediator> provideMediaSessionMediatorHolder(MediaSessionMediatorFactory mediatorFactory,
                                                                                        MediaClientLibFactory mediaClientLibFactory) {
            // Two-level lazy holder: the outer one builds the mediator through
            // MediaSessionMediatorLifecycleStrategy from the factory and an inner holder, whose
            // strategy creates the media client library through mediaClientLibFactory. That
            // parameter is unqualified, so it resolves to the ThreadSafeMediaClientLibFactory
            // returned by the provider below, not the RAW one. Every level gets the static
            // single-thread executor, and the singleton scope keeps one holder for
            // CameraStreamingExtensionInternal.
            return new LazyObjectHolderImpl<>(
                    new MediaSessionMediatorLifecycleStrategy(
                            new LazyObjectHolderImpl<>(new MediaClientLibLifecycleStrategy(mediaLibSingleThreadedExecutor, mediaClientLibFactory), mediaLibSingleThreadedExecutor),
                            mediatorFactory),
                    mediaLibSingleThreadedExecutor);
        }

        @Provides
        @Singleton
        public FlashlightCamera1Enumerator provideFlashlightCamera1Enumerator() {
            // Singleton, so CameraEnumerator and Flashlight below both resolve to this same
            // enumerator object.
            return new FlashlightCamera1Enumerator(false);
        }

        @Provides
        @Singleton
        public SurfaceTextureHelper provideSurfaceTextureHelper() {
            // Created once because of the singleton scope, using the context of a newly created
            // EglBase.
            return SurfaceTextureHelper.create("CameraFrameCapturerThread", EglBase.create().getEglBaseContext());
        }

        @Provides
        @Singleton
        public CameraEnumerator provideCameraEnumerator(FlashlightCamera1Enumerator cameraEnumerator) {
            return cameraEnumerator;
        }

        @Provides
        @Singleton
        public Flashlight provideFlashlight(FlashlightCamera1Enumerator cameraEnumerator) {
            return cameraEnumerator;
        }

        @Provides
        public MediaClientLibFactory provideMediaClientLibFactory(ThreadSafeMediaClientLibFactory factory) {
            return factory;
        }

        @Provides
        @StreamingSessionExecutor
        public Executor provideStreamingSessionExecutor(@UiThread Executor executor) {
            return executor;
        }

    }

    private static class GfxModule extends AbstractModule {
        @Override
        protected void configure() {
        }

        @Provides
        public VideoBlurLevelControllerFactory provideVideoBlurLevelControllerFactory(Context context) {
            // When GlUtils.hasGles30 reports support, the real blur controller factory is wrapped
            // in the main-thread decorator; otherwise a no-op factory is returned in its place.
            if (GlUtils.hasGles30(context)) {
                return new MainThreadVideoBlurLevelControllerDecorator.Factory(new VideoBlurLevelControllerFactoryImpl());
            } else {
                return NoOp.forClass(VideoBlurLevelControllerFactory.class);
            }
        }
    }

    private class MediaPacketHandlerModule implements com.google.inject.Module {
        @Override
        public void configure(Binder binder) {
            // Maps each integer key to the parser class for one packet kind. Keys must be
            // distinct, because MapBinder rejects duplicate keys unless duplicates are permitted.
            MapBinder<Integer, PacketParser> packetParserMapBinder =
                    MapBinder.newMapBinder(binder, Integer.class, PacketParser.class);
            packetParserMapBinder.addBinding(320)
                    .to(MediaSessionMessagePacket.Parser.class);
            packetParserMapBinder.addBinding(321)
                    .to(WhiteBoardSegmentPointPacket.Parser.class);
            packetParserMapBinder.addBinding(322)
                    .to(WhiteBoardSegmentClearPacket.Parser.class);
            packetParserMapBinder.addBinding(323)
                    .to(WhiteBoardSegmentTransformationPacket.Parser.class);
        }
    }

    private class RcOptionModule implements com.google.inject.Module {
        @Override
        public void configure(Binder binder) {
            Multibinder<RcOption> rcOptionMultibinder
                    = Multibinder.newSetBinder(binder, RcOption.class, RcOptions.class);
            // Both options go into the set annotated with RcOptions.
            rcOptionMultibinder.addBinding().toInstance(RcOption.ADVANCED_WHITEBOARD);
            rcOptionMultibinder.addBinding().toInstance(RcOption.FREEZE_MEDIA_STREAM);
        }
    }
}

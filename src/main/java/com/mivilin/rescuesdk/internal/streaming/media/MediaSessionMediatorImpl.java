/*
 * Connects a media session, a streaming session, a camera capturer and a signaling forwarder, and
 * routes lifecycle callbacks, bus events and control calls between them. The constructor registers
 * with the event bus and lifecycle reporter, installs the data-channel relay and builds the
 * renderer decoration chain. create() then picks a camera format through setVideoQuality, which
 * builds the capturer and broadcaster that foreground, pause, freeze and setLocalRenderer later
 * use. start() plugs live senders into the forwarder and resolution sender before connecting, and
 * stop() swaps them back to logging and no-op senders. destroy() unregisters from the bus and
 * releases the session.
 */
package com.mivilin.rescuesdk.internal.streaming.media;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mivilin.mediaclientlibjava.MediaSession;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.eventbus.Producer;
import com.mivilin.rescuesdk.api.eventbus.Subscribe;
import com.mivilin.rescuesdk.api.session.event.ConnectedEvent;
import com.mivilin.rescuesdk.api.session.event.ConnectionInactiveEvent;
import com.mivilin.rescuesdk.api.streaming.camera.event.CameraUnableToStartEvent;
import com.mivilin.rescuesdk.internal.app.LifecycleListener;
import com.mivilin.rescuesdk.internal.app.LifecycleReporter;
import com.mivilin.rescuesdk.internal.chat.commands.events.VideoQualityHighEvent;
import com.mivilin.rescuesdk.internal.chat.commands.events.VideoQualityLowEvent;
import com.mivilin.rescuesdk.internal.chat.commands.events.VideoQualityMediumEvent;
import com.mivilin.rescuesdk.internal.comm.AggregatingTrafficCounter;
import com.mivilin.rescuesdk.internal.session.ExecutedOnExecutorSession;
import com.mivilin.rescuesdk.internal.session.InternalSession;
import com.mivilin.rescuesdk.internal.streaming.StreamingSession;
import com.mivilin.rescuesdk.internal.streaming.camera.event.LocalVideoSendingStartedEvent;
import com.mivilin.rescuesdk.internal.streaming.camera.event.LocalVideoSendingStoppedEvent;
import com.mivilin.rescuesdk.internal.streaming.comm.MediaMessageForwarder;
import com.mivilin.rescuesdk.internal.streaming.comm.MediaMessageSender;
import com.mivilin.rescuesdk.internal.streaming.comm.RcOption;
import com.mivilin.rescuesdk.internal.streaming.comm.StreamingMessageSender;
import com.mivilin.rescuesdk.internal.streaming.media.event.MediaSessionConnectedEvent;
import com.mivilin.rescuesdk.internal.streaming.media.event.MediaSessionConnectionEvent;
import com.mivilin.rescuesdk.internal.streaming.renderer.BlurableImageRenderer;
import com.mivilin.rescuesdk.internal.streaming.renderer.OldVRGui;
import com.mivilin.rescuesdk.internal.streaming.renderer.VideoBlurLevelController;
import com.mivilin.rescuesdk.internal.streaming.renderer.VideoBlurLevelControllerFactory;
import com.mivilin.rescuesdk.internal.util.NoOp;
import com.mivilin.rescuesdk.internal.utils.DecoratorBuilder;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc_lmi.CameraEnumerator;
import org.webrtc_lmi.SurfaceTextureHelper;

public class MediaSessionMediatorImpl implements MediaSessionMediator, LifecycleListener {

    private final EventDispatcher bus;
    private Producer<MediaSessionConnectionEvent> mediaSessionConnectionEventProducer;
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());
    /**
     * Replaced with a new instance each time a camera format is applied. setLocalRenderer and
     * stopRendering act on whichever instance is current.
     */
    private LocalVideoBroadcaster broadcaster;
    StreamingSession streamingSession;
    private final VideoBlurLevelControllerFactory videoBlurLevelControllerFactory;
    private CameraEnumerator cameraEnumerator;
    private DecoratorBuilder<BlurableImageRenderer> decoratorBuilder;
    private MediaSession mediaSession;
    /**
     * Stays null until the first ConnectedEvent whose session has a traffic counter, and is
     * created at most once.
     */
    private MediaSessionTrafficCounter mediaSessionTrafficCounter;
    private Context context;
    private DeviceAndResolutionSelector deviceAndResolutionSelector;
    private SurfaceTextureHelper surfaceTextureHelper;
    /**
     * Null until a format has been selected successfully. Methods that call it directly depend on
     * create() having succeeded.
     */
    private CameraFrameCapturer cameraFrameCapturer;
    private MediaMessageForwarder mediaMessageForwarder;
    private final ResolutionSender resolutionSender;
    private DataChannelMessageListener dataChannelMessageListener;

    @Inject
    public MediaSessionMediatorImpl(EventDispatcher bus, VideoBlurLevelControllerFactory videoBlurLevelControllerFactory, LifecycleReporter lifecycleReporter, DecoratorBuilder<BlurableImageRenderer> videoBlurLevelControllerDecoratorBuilder, ResolutionSender resolutionSender, @Assisted MediaMessageForwarder mediaMessageForwarder, @Assisted DeviceAndResolutionSelector deviceAndResolutionSelector, @Assisted StreamingSession streamingSession, @Assisted MediaSession mediaSession, Context context, CameraEnumerator cameraEnumerator, SurfaceTextureHelper surfaceTextureHelper) {

        this.surfaceTextureHelper = surfaceTextureHelper;
        this.cameraEnumerator = cameraEnumerator;
        this.context = context;
        this.mediaMessageForwarder = mediaMessageForwarder;
        this.bus = bus;
        this.videoBlurLevelControllerFactory = videoBlurLevelControllerFactory;
        this.deviceAndResolutionSelector = deviceAndResolutionSelector;
        mediaSessionConnectionEventProducer = Producer.forClass(MediaSessionConnectionEvent.class);
        // The producer is registered here and removed again in destroy().
        bus.add(mediaSessionConnectionEventProducer);
        this.mediaSession = mediaSession;
        this.streamingSession = streamingSession;
        lifecycleReporter.addListener(this);
        // Subscribing to the bus is what delivers the @Subscribe events below. destroy() removes
        // this subscription first so that no events arrive during teardown.
        bus.add(this);

        // Starts as a no-op so endpoint messages that arrive before setDataChannelMessageListener
        // find a listener. The lambda reads the field when each message arrives, so a later
        // replacement takes effect without registering again. Only the message is passed on.
        dataChannelMessageListener = NoOp.forClass(DataChannelMessageListener.class);
        mediaSession.setEndpointMessageListener((endpointId, message) -> dataChannelMessageListener.onNewMessage(message));

        this.resolutionSender = resolutionSender;

        DecoratorBuilder.Decoration<BlurableImageRenderer> resolutionReporterDecoration =
                new RendererDecorations.ResolutionReporterDecoration(resolutionSender);
        // Adds resolution reporting to the injected builder, so each renderer built in
        // setLocalRenderer reports its size to resolutionSender. resolutionSender forwards the
        // size to the streaming sender installed by start().
        decoratorBuilder = videoBlurLevelControllerDecoratorBuilder.decorate(resolutionReporterDecoration);
    }

    @Override
    public void setDataChannelMessageListener(DataChannelMessageListener dataChannelMessageListener) {
        this.dataChannelMessageListener = dataChannelMessageListener;
    }

    @Override
    public void create() {
        // The initial selection always uses HIGH quality. If no device or format fits, a
        // CameraUnableToStartEvent is dispatched and no capturer is created.
        setVideoQuality(VideoQuality.HIGH);
    }

    /**
     * Applies a selected camera format. A null selection, or one without a format, keeps the
     * current capturer and only reports failure on the bus.
     */
    private void setDeviceAndResolution(final DeviceAndResolution deviceAndResolution) {

        if (deviceAndResolution == null || deviceAndResolution.getFormat() == null) {
            logger.info("Unable to select resolution");
            bus.dispatch(new CameraUnableToStartEvent());
            return;
        }

        // The old capturer is disposed before the new one is built, so one capturer holds the
        // camera at a time.
        if (cameraFrameCapturer != null)
            cameraFrameCapturer.dispose();

        cameraFrameCapturer = new CameraFrameCapturer(deviceAndResolution.getDeviceName(), cameraEnumerator, context.getApplicationContext(), deviceAndResolution.getFormat(), surfaceTextureHelper, bus);

        // The same broadcaster becomes the capturer's frame sink and the media session's capture
        // listener. setLocalRenderer later attaches the local renderer to it.
        broadcaster = new LocalVideoBroadcaster();
        cameraFrameCapturer.onVideoFrameSinkChange(broadcaster);
        mediaSession.setVideoCaptureListener(broadcaster);
    }

    @Override
    public void destroy() {
        // Rendering and streaming stop before the session disconnects, and release() comes last,
        // after every other step has used the session.
        streamingSession.stopRendering();
        streamingSession.stop();
        bus.remove(this);
        bus.remove(mediaSessionConnectionEventProducer);
        mediaSession.disconnect();
        mediaSession.setVideoCaptureListener(null);
        if (cameraFrameCapturer != null)
            cameraFrameCapturer.dispose();
        // The counter is closed before release() so that its final snapshot is read from a session
        // that is still live.
        if (mediaSessionTrafficCounter != null)
            mediaSessionTrafficCounter.close();
        mediaSession.release();
    }

    @Override
    public void start(MediaMessageSender mediaMessageSender, StreamingMessageSender streamingMessageSender, Set<RcOption> options) {
        // Senders are installed before streamingSession.start and connect(), so messages produced
        // while connecting already have a destination.
        mediaMessageForwarder.setMediaMessageSender(mediaMessageSender);
        resolutionSender.setStreamingMessageSender(streamingMessageSender);

        streamingSession.start(streamingMessageSender, options);
        mediaSession.connect();
    }

    @Override
    public void stop() {
        mediaSession.disconnect();
        streamingSession.stop();

        // After disconnecting, outgoing signaling goes only to a logging sender and resolution
        // reports go to a no-op sender, so late messages do not reach the senders from start().
        mediaMessageForwarder.setMediaMessageSender(new LoggerMediaMessageSender().create());
        resolutionSender.setStreamingMessageSender(NoOp.forClass(StreamingMessageSender.class));
    }

    @Override
    public void foreground() {
        cameraFrameCapturer.startCapture();
        streamingSession.foreground();
    }

    @Override
    public void background() {
        cameraFrameCapturer.stopCapture();
        streamingSession.background();
    }

    @Override
    public void pause() {
        // Pause runs the streaming session first and the capturer second, and resume keeps the
        // same order.
        streamingSession.pause();
        cameraFrameCapturer.pauseCapture();
    }

    @Override
    public void resume() {
        streamingSession.resume();
        cameraFrameCapturer.resumeCapture();
    }


    @Override
    public void flashOn() {
        streamingSession.flashOn();
    }


    @Override
    public void flashOff() {
        streamingSession.flashOff();
    }

    @Override
    public void muteRecording() {
        streamingSession.muteRecording();
    }

    @Override
    public void unmuteRecording() {
        streamingSession.unmuteRecording();
    }

    @Override
    public void freeze() {
        streamingSession.freeze();
        cameraFrameCapturer.freezeCapture();

    }

    @Override
    public void unfreeze() {
        streamingSession.unfreeze();
        cameraFrameCapturer.unfreezeCapture();
    }

    /**
     * The renderer is wrapped twice. A blur-level controller goes to the streaming session, and a
     * decorated copy from decoratorBuilder goes to the current broadcaster through the
     * frame-listener adapter.
     */
    @Override
    public final void setLocalRenderer(BlurableImageRenderer renderer) {
        VideoBlurLevelController control = videoBlurLevelControllerFactory.create(renderer);
        if (streamingSession != null)
            streamingSession.setRenderer(control);
        if (mediaSession != null) {
            BlurableImageRenderer decorated = decoratorBuilder.build(renderer);
            broadcaster.setRenderer(OldVRGui.adaptOldForNewFrameListener(decorated));
        }
    }

    @Override
    public void startRendering() {
        streamingSession.startRendering();
    }

    @Override
    public void onNegotiationMessage(String message) {
        mediaMessageForwarder.onMediaMessageReceived(message);
    }

    @Override
    public void sendMessageOverDataChannel(String message) {
        mediaSession.sendEndpointMessage(message);
    }

    @Override
    public void stopRendering() {
        // The controller is replaced with a no-op before rendering stops, so the streaming session
        // no longer drives the old renderer. The broadcaster's renderer is then cleared.
        streamingSession.setRenderer(NoOp.forClass(VideoBlurLevelController.class));
        streamingSession.stopRendering();
        broadcaster.setRenderer(null);
    }

    @Subscribe
    public void onSessionConnectedEvent(ConnectedEvent event) {
        // The session is wrapped only to read its traffic counter; the second constructor argument
        // is passed as null.
        InternalSession session = (InternalSession) event.getSession();
        ExecutedOnExecutorSession executedOnExecutorSession = new ExecutedOnExecutorSession(session, null);
        AggregatingTrafficCounter trafficCounter = executedOnExecutorSession.getTrafficCounter();
        // Both checks together mean that only the first qualifying ConnectedEvent sets the report
        // interval and hooks the media session's byte counts into the aggregate.
        if (trafficCounter != null && mediaSessionTrafficCounter == null) {
            mediaSession.setTrafficReportInterval(5);
            mediaSessionTrafficCounter = new MediaSessionTrafficCounter(mediaSession);
            trafficCounter.add(mediaSessionTrafficCounter);
        }
    }

    @Subscribe
    public void onMediaSessionConnected(MediaSessionConnectedEvent event) {
        streamingSession.onMediaSessionConnected();
    }

    @Subscribe
    public void onStreamSendingStartedEvent(LocalVideoSendingStartedEvent event){
        streamingSession.onStreamSendingStarted();
    }

    @Subscribe
    public void onStreamSendingStoppedEvent(LocalVideoSendingStoppedEvent event){
        streamingSession.onStreamSendingStopped();
    }

    @Subscribe
    public void onVideoQualityHighEvent(VideoQualityHighEvent event) {
        setVideoQuality(VideoQuality.HIGH);
    }

    @Subscribe
    public void onVideoQualityMediumEvent(VideoQualityMediumEvent event) {
        setVideoQuality(VideoQuality.MEDIUM);
    }

    @Subscribe
    public void onVideoQualityLowEvent(VideoQualityLowEvent event) {
        setVideoQuality(VideoQuality.LOW);
    }

    private void setVideoQuality(VideoQuality videoQuality) {
        // The selection uses the quality's base resolution. When the quality defines no frame
        // rate, the selected format's maximum frame rate, cast to byte, becomes the sending rate.
        // When there is no usable format, the rate is left unchanged.
        DeviceAndResolution deviceAndResolution = deviceAndResolutionSelector.select(videoQuality.getResolutionBase(), cameraEnumerator);
        if (videoQuality.getFps() == null) {
            if (deviceAndResolution != null && deviceAndResolution.getFormat() != null)
                mediaSession.setStreamSendingFps((byte)deviceAndResolution.getFormat().framerate.max);
        } else {
            mediaSession.setStreamSendingFps(videoQuality.getFps());
        }
        // This runs even when the selection is null, so a failed quality change dispatches
        // CameraUnableToStartEvent and keeps the existing capturer.
        setDeviceAndResolution(deviceAndResolution);
    }

    @Subscribe
    public void onSessionDisconnectedEvent(ConnectionInactiveEvent event) {
    }

    @FunctionalInterface
    public interface Factory {
        MediaSessionMediator create(MediaMessageForwarder mediaMessageForwarder, DeviceAndResolutionSelector deviceAndResolutionSelector, StreamingSession streamingSession, MediaSession mediaSessionProxy);
    }

}

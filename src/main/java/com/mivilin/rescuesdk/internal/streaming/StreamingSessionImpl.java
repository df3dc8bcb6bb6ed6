/*
 * Keeps one camera stream's session flags (started, paused, in the background, media session
 * connected) and, after each change, recomputes one streaming flag and pushes it to every
 * StreamingStateUpdater in the set. State messages such as paused, resumed, frozen and unfrozen go
 * through stateSender, which chooses between the sender given to start and the data-channel
 * sender. Flash control goes through a FlashSwitcher built in start for that start's sender. The
 * sender, flash switcher and renderer begin as NoOp.forClass placeholders until start and
 * setRenderer replace them.
 */
package com.mivilin.rescuesdk.internal.streaming;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.name.Named;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.streaming.camera.event.FlashlightAvailableEvent;
import com.mivilin.rescuesdk.api.streaming.camera.event.FlashlightUnavailableEvent;
import com.mivilin.rescuesdk.internal.ext.CameraStreamingModule;
import com.mivilin.rescuesdk.internal.streaming.camera.event.LocalVideoSendingStoppedByBackgroundEvent;
import com.mivilin.rescuesdk.internal.streaming.comm.RcOption;
import com.mivilin.rescuesdk.internal.streaming.comm.StreamingMessageSender;
import com.mivilin.rescuesdk.internal.streaming.flash.FlashSwitcher;
import com.mivilin.rescuesdk.internal.streaming.flash.FlashSwitcherImpl;
import com.mivilin.rescuesdk.internal.streaming.renderer.VideoBlurLevelController;
import com.mivilin.rescuesdk.internal.util.NoOp;
import com.mivilin.rescuesdk.internal.util.log.InternalLoggerFactory;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Executor;

import org.slf4j.Logger;

/**
 * Every call runs on the streaming session executor, one at a time, so the state needs no lock.
 * Video is sent while the session is started, the media session connected, and it is neither
 * paused nor in the background; a paused stream is also blurred in the local preview.
 */
public class StreamingSessionImpl implements StreamingSession {
    private final Logger logger = InternalLoggerFactory.getLogger(getClass());

    /**
     * Each updater receives the recomputed streaming flag on every state change; the Factory
     * supplies the set for each session.
     */
    private final Set<StreamingStateUpdater> updaters;
    private final FlashSwitcherImpl.Factory flashSwitcherFactory;
    private final EventDispatcher bus;
    /**
     * Decides whether a connect dispatches FlashlightAvailableEvent or FlashlightUnavailableEvent.
     */
    private final boolean hasFlashlight;
    /**
     * Every public method except the two sending callbacks queues its work here instead of
     * touching the fields directly.
     */
    private final Executor executor;

    /**
     * Set by start and put back to a placeholder by stop; mute messages always use it, and state
     * messages fall back to it.
     */
    private StreamingMessageSender sender = NoOp.forClass(StreamingMessageSender.class);
    /**
     * Stays null until setDataChannelMessageSender runs; stop leaves it in place.
     */
    private StreamingMessageSender dataChannelSender;
    /**
     * Empty until start, so before the first start stateSender always answers with sender.
     */
    private Set<RcOption> options = Collections.emptySet();
    private FlashSwitcher flashSwitcher = NoOp.forClass(FlashSwitcher.class);
    private VideoBlurLevelController renderer = NoOp.forClass(VideoBlurLevelController.class);
    private boolean started;
    private boolean paused;
    private boolean inBackground;
    /**
     * Only onMediaSessionConnected sets this, and nothing in this class clears it.
     */
    private boolean mediaSessionConnected;

    @Inject
    public StreamingSessionImpl(@Assisted Set<StreamingStateUpdater> updaters,
                                FlashSwitcherImpl.Factory flashSwitcherFactory,
                                EventDispatcher bus,
                                @Named(CameraStreamingModule.HAS_FLASHLIGHT) boolean hasFlashlight,
                                @StreamingSessionExecutor Executor executor) {
        this.updaters = updaters;
        this.flashSwitcherFactory = flashSwitcherFactory;
        this.bus = bus;
        this.hasFlashlight = hasFlashlight;
        this.executor = executor;
    }

    @Override
    public void start(StreamingMessageSender streamingMessageSender, Set<RcOption> options) {
        // All fields are assigned before updateStreaming, so the updaters see the new sender's
        // state as started.
        executor.execute(() -> {
            sender = streamingMessageSender;
            this.options = options;
            flashSwitcher = flashSwitcherFactory.create(streamingMessageSender);
            started = true;
            // If the media session has not connected yet, this still gives false;
            // onMediaSessionConnected turns streaming on later.
            updateStreaming();
        });
    }

    @Override
    public void stop() {
        executor.execute(() -> {
            started = false;
            // The updaters are told to stop before the sender and flash switcher become
            // placeholders.
            updateStreaming();
            sender = NoOp.forClass(StreamingMessageSender.class);
            flashSwitcher = NoOp.forClass(FlashSwitcher.class);
        });
    }

    @Override
    public void setDataChannelMessageSender(StreamingMessageSender dataChannelMessageSender) {
        executor.execute(() -> dataChannelSender = dataChannelMessageSender);
    }

    @Override
    public void pause() {
        executor.execute(() -> {
            // The guard makes a repeated pause do nothing, so the paused message and the blur go
            // out once per change.
            if (!paused) {
                paused = true;
                stateSender().sendPaused();
                renderer.blur();
                updateStreaming();
            }
        });
    }

    @Override
    public void resume() {
        executor.execute(() -> {
            if (paused) {
                paused = false;
                stateSender().sendResumed();
                renderer.unblur();
                updateStreaming();
            }
        });
    }

    @Override
    public void foreground() {
        executor.execute(() -> {
            // There is no guard, so each call notifies the updaters again even when the flag is
            // unchanged.
            inBackground = false;
            updateStreaming();
        });
    }

    @Override
    public void background() {
        executor.execute(() -> {
            inBackground = true;
            updateStreaming();
            // The event is dispatched after the updaters are told, even if streaming was already
            // off, for example before start.
            bus.dispatch(new LocalVideoSendingStoppedByBackgroundEvent());
        });
    }

    @Override
    public void freeze() {
        // Only a message is sent; no flag here changes, so the streaming flag is unaffected.
        executor.execute(() -> stateSender().sendFrozenMessage());
    }

    @Override
    public void unfreeze() {
        executor.execute(() -> stateSender().sendUnfrozenMessage());
    }

    @Override
    public void flashOn() {
        // Before start or after stop this reaches the placeholder switcher, not the torch.
        executor.execute(() -> flashSwitcher.flashOn());
    }

    @Override
    public void flashOff() {
        executor.execute(() -> flashSwitcher.flashOff());
    }

    @Override
    public void muteRecording() {
        executor.execute(() -> sender.sendCustomerMutedMessage());
    }

    @Override
    public void unmuteRecording() {
        executor.execute(() -> sender.sendCustomerUnmutedMessage());
    }

    @Override
    public void setRenderer(VideoBlurLevelController renderer) {
        // The new renderer is not blurred or unblurred here; startRendering applies the current
        // paused state to it.
        executor.execute(() -> this.renderer = renderer);
    }

    /**
     * A preview that starts while paused starts blurred.
     */
    @Override
    public void startRendering() {
        executor.execute(() -> {
            if (paused) {
                renderer.blur();
            } else {
                renderer.unblur();
            }
        });
    }

    @Override
    public void stopRendering() {
        // With the placeholder in place, later pause and resume calls no longer reach the old
        // preview.
        executor.execute(() -> renderer = NoOp.forClass(VideoBlurLevelController.class));
    }

    @Override
    public void onMediaSessionConnected() {
        executor.execute(() -> {
            mediaSessionConnected = true;
            // Each connect dispatches one of the two events, so a second connect dispatches it
            // again.
            bus.dispatch(hasFlashlight ? new FlashlightAvailableEvent() : new FlashlightUnavailableEvent());
            updateStreaming();
        });
    }

    @Override
    public void onStreamSendingStarted() {
        // Runs on the caller's thread, since it only logs and reads no state.
        logger.info("Local video sending started");
    }

    @Override
    public void onStreamSendingStopped() {
        logger.info("Local video sending stopped");
    }

    private StreamingMessageSender stateSender() {
        // Example: with FREEZE_MEDIA_STREAM among the options and a data-channel sender set, that
        // sender is used; if either is missing, sender is used.
        return options.contains(RcOption.FREEZE_MEDIA_STREAM) && dataChannelSender != null ? dataChannelSender : sender;
    }

    private void updateStreaming() {
        // Example: started, connected and paused gives false; resume then makes it true without
        // any other call.
        boolean streaming = started && mediaSessionConnected && !paused && !inBackground;
        for (StreamingStateUpdater updater : updaters) {
            updater.update(streaming);
        }
    }

    /**
     * The updaters come from the caller; the other constructor arguments are injected.
     */
    public interface Factory {
        StreamingSession create(Set<StreamingStateUpdater> updaters);
    }
}

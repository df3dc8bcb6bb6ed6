/*
 * Turns media session listener callbacks into application events. Connection, session close, and
 * start or stop of local video sending each dispatch a new event object on the EventDispatcher.
 * Session errors are only logged. Every other callback is accepted and does nothing: disconnects,
 * audio sending changes, call quality, volume levels, data channel state, peer disconnects, new
 * streams and user experience changes.
 */
package com.mivilin.rescuesdk.internal.streaming.media;

import com.google.inject.Inject;
import com.mivilin.mediaclientlibjava.CallQuality;
import com.mivilin.mediaclientlibjava.ErrorCode;
import com.mivilin.mediaclientlibjava.IMediaSessionListener;
import com.mivilin.mediaclientlibjava.UserExperienceEventType;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.internal.streaming.camera.event.LocalVideoSendingStartedEvent;
import com.mivilin.rescuesdk.internal.streaming.camera.event.LocalVideoSendingStoppedEvent;
import com.mivilin.rescuesdk.internal.streaming.media.event.MediaSessionClosedEvent;
import com.mivilin.rescuesdk.internal.streaming.media.event.MediaSessionConnectedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaSessionEventSource implements IMediaSessionListener {
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());

    private final EventDispatcher bus;

    @Inject
    public MediaSessionEventSource(EventDispatcher bus) {
        this.bus = bus;
    }

    @Override
    public void OnSessionError(ErrorCode errorCode, String s) {
        // Errors reach only the log, never the bus; errorCode must be non-null because toString()
        // is called on it explicitly.
        logger.error("MediaSession OnSessionError: " + s + " Code: " + errorCode.toString());
    }

    @Override
    public void OnConnected() {
        // A new event object is created per callback and carries no data from the session.
        bus.dispatch(new MediaSessionConnectedEvent());
    }

    @Override
    public void OnDisconnected() {
    }

    @Override
    public void OnLocalVideoSendingStarted() {
        bus.dispatch(new LocalVideoSendingStartedEvent());
    }

    @Override
    public void OnLocalVideoSendingStopped() {
        bus.dispatch(new LocalVideoSendingStoppedEvent());
    }

    @Override
    public void OnLocalAudioSendingStarted() {
    }

    @Override
    public void OnLocalAudioSendingStopped() {
    }

    @Override
    public void OnCallQualityChanged(CallQuality callQuality) {
    }

    @Override
    public void OnClosed() {
        bus.dispatch(new MediaSessionClosedEvent());
    }

    @Override
    public void OnPlayoutVolumeLevelChanged(float v) {
    }

    @Override
    public void OnRecordingVolumeLevelChanged(float v) {
    }

    @Override
    public void OnDataChannelConnected() {
    }

    @Override
    public void OnDataChannelClosed() {
    }

    @Override
    public void OnUserExperienceChanged(UserExperienceEventType userExperienceEventType, boolean b) {
    }

    @Override
    public void OnPeerDisconnected(String s) {
    }

    @Override
    public void OnNewStream(String s) {
    }

    @Override
    public void OnUserExperienceChanged(String s, UserExperienceEventType userExperienceEventType, boolean b) {
    }
}

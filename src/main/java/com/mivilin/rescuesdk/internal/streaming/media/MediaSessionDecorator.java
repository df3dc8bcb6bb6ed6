/*
 * Base for wrappers around a MediaSession. Each method here passes its arguments to the wrapped
 * source and returns the source's result unchanged. A subclass overrides only the calls it changes
 * and can call super to keep the forwarding.
 */
package com.mivilin.rescuesdk.internal.streaming.media;

import com.mivilin.mediaclientlibjava.IMediaSessionListener;
import com.mivilin.mediaclientlibjava.IVideoCaptureListener;
import com.mivilin.mediaclientlibjava.MediaSession;
import com.mivilin.mediaclientlibjava.TrafficReport;

/**
 * Forwards every call to the decorated session; subclasses override what they add to.
 */
public abstract class MediaSessionDecorator implements MediaSession {
    /**
     * Private, so subclasses reach the wrapped session only through these forwarding methods.
     */
    private final MediaSession source;

    protected MediaSessionDecorator(MediaSession source) {
        this.source = source;
    }

    @Override
    public void connect() {
        source.connect();
    }

    @Override
    public void disconnect() {
        source.disconnect();
    }

    @Override
    public void release() {
        source.release();
    }

    @Override
    public TrafficReport getTrafficReport() {
        return source.getTrafficReport();
    }

    @Override
    public void setTrafficReportInterval(int seconds) {
        source.setTrafficReportInterval(seconds);
    }

    @Override
    public void sendEndpointMessage(String message) {
        source.sendEndpointMessage(message);
    }

    @Override
    public void setEndpointMessageListener(EndpointMessageListener listener) {
        // The listener is registered on the wrapped session as given, so its callbacks come from
        // there and do not pass through this wrapper.
        source.setEndpointMessageListener(listener);
    }

    @Override
    public void setMediaSessionListener(IMediaSessionListener listener) {
        // The listener is set on the source unchanged; an override that wants to observe session
        // events must wrap it before calling super.
        source.setMediaSessionListener(listener);
    }

    @Override
    public void setVideoCaptureListener(IVideoCaptureListener listener) {
        source.setVideoCaptureListener(listener);
    }

    @Override
    public void setStreamSendingFps(byte fps) {
        source.setStreamSendingFps(fps);
    }

    @Override
    public boolean startVideoSending() {
        // The source's success flag is returned as it is.
        return source.startVideoSending();
    }

    @Override
    public boolean stopVideoSending() {
        return source.stopVideoSending();
    }

    @Override
    public boolean startPlayout() {
        return source.startPlayout();
    }

    @Override
    public boolean stopPlayout() {
        return source.stopPlayout();
    }
}

// Stand-in for the vendored media client library (com.mivilin.mediaclientlibjava, not served by a registry).
// A plain media session: no WebRTC transport. It sends "offer:<name>" over the application's
// Network on connect and "bye" on disconnect, reports itself connected at once, takes captured
// frames through the sink it hands to the capture listener while video sending is on (counting
// their bytes as sent, at most the set frame rate), and carries data-channel (endpoint) messages inside signalling messages
// of the form "endpoint:<endpoint id>:<message>".
package com.mivilin.mediaclientlibjava;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.webrtc_lmi.VideoFrame;

class StandInMediaSession implements MediaSession, NetworkListener {
    static final String ENDPOINT_PREFIX = "endpoint:";
    private static final String LOCAL_ENDPOINT = "customer";

    private final Network network;
    private final String name;
    private volatile IMediaSessionListener listener;
    private IVideoCaptureListener captureListener;
    private EndpointMessageListener endpointMessageListener;
    private boolean connected;
    private boolean videoSending = true;
    private volatile boolean sinkAttached;
    private final AtomicBoolean firstFrameSeen = new AtomicBoolean();
    private final AtomicLong bytesSent = new AtomicLong();
    private final AtomicLong bytesReceived = new AtomicLong();
    private volatile byte fps;
    private volatile long lastFrameNs;

    private final IVideoFrameSink sink = new IVideoFrameSink() {
        @Override
        public void OnFrame(VideoFrame frame) {
            onFrameToSend(frame);
        }
    };

    StandInMediaSession(Network network, String name) {
        this.network = network;
        this.name = name;
        network.setNetworkListener(this);
    }

    @Override
    public synchronized void connect() {
        if (connected) {
            return;
        }
        connected = true;
        send("offer:" + name);
        if (listener != null) {
            listener.OnConnected();
            listener.OnDataChannelConnected();
        }
        updateSink();
    }

    @Override
    public synchronized void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        send("bye");
        updateSink();
        if (listener != null) {
            listener.OnDataChannelClosed();
            listener.OnDisconnected();
            listener.OnClosed();
        }
    }

    @Override
    public void release() {
        disconnect();
    }

    @Override
    public synchronized TrafficReport getTrafficReport() {
        return new TrafficReport(bytesSent.get(), bytesReceived.get());
    }

    @Override
    public void setTrafficReportInterval(int seconds) {
        // Reports are computed on request, so there is no timer to set.
    }

    @Override
    public void sendEndpointMessage(String message) {
        send(ENDPOINT_PREFIX + LOCAL_ENDPOINT + ":" + message);
    }

    @Override
    public synchronized void setEndpointMessageListener(EndpointMessageListener listener) {
        this.endpointMessageListener = listener;
    }

    @Override
    public synchronized void setMediaSessionListener(IMediaSessionListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setVideoCaptureListener(IVideoCaptureListener listener) {
        if (captureListener != null && sinkAttached) {
            captureListener.onVideoFrameSinkChange(null);
        }
        sinkAttached = false;
        captureListener = listener;
        updateSink();
    }

    @Override
    public void setStreamSendingFps(byte fps) {
        this.fps = fps;
    }

    @Override
    public synchronized boolean startVideoSending() {
        videoSending = true;
        updateSink();
        return true;
    }

    @Override
    public synchronized boolean stopVideoSending() {
        videoSending = false;
        updateSink();
        return true;
    }

    @Override
    public boolean startPlayout() {
        return true;
    }

    @Override
    public boolean stopPlayout() {
        return true;
    }

    @Override
    public void onMediaMessage(String message) {
        bytesReceived.addAndGet(message.length());
        EndpointMessageListener target;
        synchronized (this) {
            target = endpointMessageListener;
        }
        if (message.startsWith(ENDPOINT_PREFIX) && target != null) {
            String rest = message.substring(ENDPOINT_PREFIX.length());
            int separator = rest.indexOf(':');
            if (separator >= 0) {
                target.onEndpointMessage(rest.substring(0, separator), rest.substring(separator + 1));
            }
        }
    }

    private void send(String message) {
        bytesSent.addAndGet(message.length());
        network.sendMediaMessage(message);
    }

    /** Hands the sink to the capture listener while connected and sending, and takes it back otherwise. */
    private void updateSink() {
        boolean wanted = connected && videoSending && captureListener != null;
        if (wanted == sinkAttached) {
            return;
        }
        sinkAttached = wanted;
        if (captureListener != null) {
            captureListener.onVideoFrameSinkChange(wanted ? sink : null);
        }
        if (!wanted && firstFrameSeen.getAndSet(false)) {
            if (listener != null) {
                listener.OnLocalVideoSendingStopped();
            }
        }
    }

    /** Runs on the capture thread and takes no lock, so capture never waits on session calls. */
    private void onFrameToSend(VideoFrame frame) {
        long now = frame.getTimestampNs();
        if (!sinkAttached || (fps > 0 && now - lastFrameNs < 1_000_000_000L / fps)) {
            return;
        }
        lastFrameNs = now;
        VideoFrame.Buffer buffer = frame.getBuffer();
        bytesSent.addAndGet(buffer.getWidth() * buffer.getHeight() * 3L / 2);
        IMediaSessionListener started = listener;
        if (!firstFrameSeen.getAndSet(true) && started != null) {
            started.OnLocalVideoSendingStarted();
        }
    }
}

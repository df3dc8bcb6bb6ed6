// Stand-in for the vendored media client library (com.mivilin.mediaclientlibjava, not served by a registry).
package com.mivilin.mediaclientlibjava;

public interface MediaSession {
    /** Receives messages that the remote endpoint sends over the session's data channel. */
    interface EndpointMessageListener {
        void onEndpointMessage(String endpointId, String message);
    }

    void connect();

    void disconnect();

    void release();

    TrafficReport getTrafficReport();

    void setTrafficReportInterval(int seconds);

    void sendEndpointMessage(String message);

    void setEndpointMessageListener(EndpointMessageListener listener);

    void setMediaSessionListener(IMediaSessionListener listener);

    void setVideoCaptureListener(IVideoCaptureListener listener);

    void setStreamSendingFps(byte fps);

    boolean startVideoSending();

    boolean stopVideoSending();

    boolean startPlayout();

    boolean stopPlayout();
}

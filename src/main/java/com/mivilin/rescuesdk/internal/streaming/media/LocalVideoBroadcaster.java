/*
 * Sends each captured video frame to an optional local renderer and an optional frame sink, either
 * of which can be replaced at any time. All three methods lock the instance, so a frame is never
 * delivered while a target is being swapped.
 */
package com.mivilin.rescuesdk.internal.streaming.media;

import com.mivilin.mediaclientlibjava.IVideoCaptureListener;
import com.mivilin.mediaclientlibjava.IVideoFrameListener;
import com.mivilin.mediaclientlibjava.IVideoFrameSink;

import org.webrtc_lmi.VideoFrame;

public class LocalVideoBroadcaster implements IVideoCaptureListener, IVideoFrameSink {

    private IVideoFrameListener renderer;
    private IVideoFrameSink sink;

    public synchronized void setRenderer(IVideoFrameListener renderer) {
        this.renderer = renderer;
    }

    @Override
    public synchronized void OnFrame(VideoFrame frame) {
        if (renderer != null) {
            // The renderer always gets the constant stream id "-1" with the frame.
            renderer.OnFrame(frame, "-1");
        }
        if (sink != null) {
            sink.OnFrame(frame);
        }
    }

    @Override
    public synchronized void onVideoFrameSinkChange(IVideoFrameSink sink) {
        this.sink = sink;
    }
}

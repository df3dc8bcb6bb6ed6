package com.mivilin.rescuesdk.internal.streaming;

import com.mivilin.rescuesdk.internal.streaming.comm.RcPacketSender;
import com.mivilin.rescuesdk.internal.streaming.media.MediaContentStreamer;

/**
 * Makes the camera stream's content streamer for one remote-control connection.
 */
public interface MediaContentStreamerFactory {
    MediaContentStreamer create(RcPacketSender outboundRcPacketSender);
}

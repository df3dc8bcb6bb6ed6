package com.mivilin.rescuesdk.internal.streaming.screenstreaming;

/**
 * Common base of the content streamers.
 */
public abstract class ContentStreamerBase implements ContentStreamer {
}

package com.mivilin.rescuesdk.internal.streaming.media;

/**
 * Camera streaming sends video and talks over the data channel; it receives no media.
 */
public class DefaultFeaturesBuilder implements FeaturesBuilder {
    @Override
    public String build() {
        return "video-send,data-channel";
    }
}

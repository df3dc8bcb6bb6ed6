package com.mivilin.rescuesdk.internal.streaming.media;

/**
 * Builds the feature list a media session is created with.
 */
public interface FeaturesBuilder {
    String build();
}

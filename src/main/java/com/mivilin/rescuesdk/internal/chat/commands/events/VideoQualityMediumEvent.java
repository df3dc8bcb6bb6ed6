package com.mivilin.rescuesdk.internal.chat.commands.events;

/**
 * The technician asked for medium video quality.
 */
public class VideoQualityMediumEvent {
}

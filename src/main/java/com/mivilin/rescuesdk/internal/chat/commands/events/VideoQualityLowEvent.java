package com.mivilin.rescuesdk.internal.chat.commands.events;

/**
 * The technician asked for low video quality.
 */
public class VideoQualityLowEvent {
}

package com.mivilin.rescuesdk.internal.chat.commands.events;

/**
 * The technician asked for high video quality.
 */
public class VideoQualityHighEvent {
}

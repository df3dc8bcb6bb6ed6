/*
 * Supplies the text of pause, resume, freeze and unfreeze notifications.
 */
package com.mivilin.rescuesdk.internal.streaming.comm;

public interface StreamingMessageFactory {
    String pausedMessage();

    String resumedMessage();

    String frozenMessage();

    String unfrozenMessage();
}

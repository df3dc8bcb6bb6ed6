package com.mivilin.rescuesdk.api.streaming;

/**
 * Handle on a running stream, handed out with its started event.
 */
public interface StreamingClient {
    void pause();

    void resume();
}

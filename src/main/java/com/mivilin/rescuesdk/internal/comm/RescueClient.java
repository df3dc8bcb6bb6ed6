package com.mivilin.rescuesdk.internal.comm;

/**
 * Serves one data socket the session server opened.
 */
public interface RescueClient extends Disconnectable {
    void start();
}

/*
 * Callback that receives a new video frame width and height.
 */
package com.mivilin.rescuesdk.internal.streaming.renderer;

public interface ResolutionListener {
    void onNewResolution(int width, int height);
}

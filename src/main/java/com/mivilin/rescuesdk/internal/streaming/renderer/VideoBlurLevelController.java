/*
 * Commands that blur or unblur rendered video.
 */
package com.mivilin.rescuesdk.internal.streaming.renderer;

public interface VideoBlurLevelController
{
    void blur();
    void unblur();
}

/*
 * Creates a blur controller bound to a given image renderer.
 */
package com.mivilin.rescuesdk.internal.streaming.renderer;

public interface VideoBlurLevelControllerFactory
{
    VideoBlurLevelController create(BlurableImageRenderer renderer);
}

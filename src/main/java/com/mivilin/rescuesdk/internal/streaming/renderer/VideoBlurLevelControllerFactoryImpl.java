/*
 * Each call returns a new VideoBlurLevelControllerImpl around the given renderer, so controllers
 * share no animation state.
 */
package com.mivilin.rescuesdk.internal.streaming.renderer;

public class VideoBlurLevelControllerFactoryImpl implements VideoBlurLevelControllerFactory
{
    @Override
    public VideoBlurLevelController create(BlurableImageRenderer renderer)
    {
        return new VideoBlurLevelControllerImpl(renderer);
    }
}

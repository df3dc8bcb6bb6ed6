/*
 * Makes blur and unblur run on the Android main thread by posting them to the main looper; calls
 * return before the wrapped controller acts, even from the main thread. Factory wraps each
 * controller built by another factory.
 */
package com.mivilin.rescuesdk.internal.streaming.renderer;

import android.os.Handler;
import android.os.Looper;

public class MainThreadVideoBlurLevelControllerDecorator implements VideoBlurLevelController {

    public static class Factory implements VideoBlurLevelControllerFactory {
        private VideoBlurLevelControllerFactory factory;

        public Factory(VideoBlurLevelControllerFactory factory) {
            this.factory = factory;
        }

        @Override
        public VideoBlurLevelController create(BlurableImageRenderer renderer) {
            return new MainThreadVideoBlurLevelControllerDecorator(factory.create(renderer));
        }
    }

    final VideoBlurLevelController videoBlurLevelController;

    public MainThreadVideoBlurLevelControllerDecorator(VideoBlurLevelController videoBlurLevelController) {
        this.videoBlurLevelController = videoBlurLevelController;
    }

    @Override
    public void blur() {
        final Handler handler = new Handler(Looper.getMainLooper());
        // Both methods post to the same main looper queue, so a blur followed by an unblur runs in
        // that order.
        handler.post(videoBlurLevelController::blur);
    }

    @Override
    public void unblur() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(videoBlurLevelController::unblur);
    }
}

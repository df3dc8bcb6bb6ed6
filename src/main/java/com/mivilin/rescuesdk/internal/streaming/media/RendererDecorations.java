/*
 * Holds two decorations that DecoratorBuilder can apply to a BlurableImageRenderer. Each one takes
 * a renderer and returns a decorator that points at it. The persisting decoration reuses a single
 * decorator instance. The resolution decoration creates a new decorator on every call and connects
 * it to a ResolutionListener.
 */
package com.mivilin.rescuesdk.internal.streaming.media;

import com.mivilin.rescuesdk.internal.streaming.renderer.BlurableImageRenderer;
import com.mivilin.rescuesdk.internal.streaming.renderer.ImagePersistingRendererDecorator;
import com.mivilin.rescuesdk.internal.streaming.renderer.ResolutionListener;
import com.mivilin.rescuesdk.internal.streaming.renderer.ResolutionReporterRendererDecorator;
import com.mivilin.rescuesdk.internal.utils.DecoratorBuilder;

public class RendererDecorations {

    /**
     * Every decorate call retargets the same field instance and returns it, so all renderers
     * decorated by one PersitingDecoration share a decorator that points at the renderer decorated
     * most recently.
     */
    public static class PersitingDecoration implements DecoratorBuilder.Decoration<BlurableImageRenderer> {

        ImagePersistingRendererDecorator persistingRendererDecorator = new ImagePersistingRendererDecorator();

        @Override
        public BlurableImageRenderer decorate(BlurableImageRenderer renderer) {
            persistingRendererDecorator.setTarget(renderer);
            return persistingRendererDecorator;
        }
    }

    /**
     * The mediator builds one of these around its ResolutionSender, so sizes reported by the
     * renderer reach the current streaming message sender.
     */
    public static class ResolutionReporterDecoration implements DecoratorBuilder.Decoration<BlurableImageRenderer> {

        private final ResolutionListener resolutionSender;

        public ResolutionReporterDecoration(ResolutionListener resolutionSender) {
            this.resolutionSender = resolutionSender;
        }

        @Override
        public BlurableImageRenderer decorate(BlurableImageRenderer renderer) {
            // A new decorator per call means that renderers decorated separately do not share
            // state.
            ResolutionReporterRendererDecorator resolutionReporterRendererDecorator = new ResolutionReporterRendererDecorator();
            resolutionReporterRendererDecorator.setTarget(renderer);
            resolutionReporterRendererDecorator.setResolutionListener(resolutionSender);
            return resolutionReporterRendererDecorator;
        }

    }

}

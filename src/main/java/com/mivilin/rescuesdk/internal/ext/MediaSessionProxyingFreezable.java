/*
 * Forwards freeze and unfreeze to the media session mediator kept in the lazy holder, by way of
 * runIfExists.
 */
package com.mivilin.rescuesdk.internal.ext;

import com.google.inject.Inject;
import com.mivilin.rescuesdk.internal.streaming.freeze.Freezeable;
import com.mivilin.rescuesdk.internal.streaming.media.LazyObjectHolder;
import com.mivilin.rescuesdk.internal.streaming.media.MediaSessionMediator;

/**
 * Freezes the camera stream of the session's mediator, if it has one.
 */
public class MediaSessionProxyingFreezable implements Freezeable {
    private final LazyObjectHolder<MediaSessionMediator> mediatorHolder;

    @Inject
    public MediaSessionProxyingFreezable(LazyObjectHolder<MediaSessionMediator> mediatorHolder) {
        this.mediatorHolder = mediatorHolder;
    }

    @Override
    public void freeze() {
        // Passed as a method reference; the holder decides whether it runs, and nothing in this
        // class builds a mediator.
        mediatorHolder.runIfExists(MediaSessionMediator::freeze);
    }

    @Override
    public void unfreeze() {
        mediatorHolder.runIfExists(MediaSessionMediator::unfreeze);
    }
}

/*
 * Builds the media mediator lazily, once the media client library has been obtained from its
 * holder. The mediator is created from the library and has create() called on it before it is
 * passed to the callback. Release runs in reverse order: the mediator is destroyed while the
 * library is still held, and only then is the library holder released.
 */
package com.mivilin.rescuesdk.internal.streaming.media;

import com.mivilin.mediaclientlibjava.MediaClientLib;

public class MediaSessionMediatorLifecycleStrategy implements LazyObjectHolderImpl.LifecycleStrategy<MediaSessionMediator> {
    private final LazyObjectHolder<MediaClientLib> mediaLibHolder;
    private final MediaSessionMediatorFactory mediaSessionMediatorFactory;

    public MediaSessionMediatorLifecycleStrategy(LazyObjectHolder<MediaClientLib> mediaLibHolder, MediaSessionMediatorFactory mediaSessionMediatorFactory) {
        this.mediaLibHolder = mediaLibHolder;
        this.mediaSessionMediatorFactory = mediaSessionMediatorFactory;
    }

    @Override
    public void create(LazyObjectHolder.ObjectCallback<MediaSessionMediator> callback) {
        // The mediator exists only inside this callback, so creation completes asynchronously if
        // the library holder delivers later.
        mediaLibHolder.obtain(mediaClientLib -> {
            MediaSessionMediator mediator = mediaSessionMediatorFactory.create(mediaClientLib);
            mediator.create();
            callback.run(mediator);
        });
    }

    @Override
    public void release(MediaSessionMediator mediator) {
        mediator.destroy();
        mediaLibHolder.release();
    }
}

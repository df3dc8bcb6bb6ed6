/*
 * Connects MediaClientLib to LazyObjectHolderImpl. Creation runs the factory on the given executor
 * and passes the result to the holder's callback. Release calls the library's own release().
 */
package com.mivilin.rescuesdk.internal.streaming.media;

import com.mivilin.mediaclientlibjava.MediaClientLib;

import java.util.concurrent.Executor;

public class MediaClientLibLifecycleStrategy implements LazyObjectHolderImpl.LifecycleStrategy<MediaClientLib> {

  private final Executor singleThreadExecutor;
  private final MediaClientLibFactory mediaClientLibFactory;

  public MediaClientLibLifecycleStrategy(Executor singleThreadExecutor, MediaClientLibFactory mediaClientLibFactory) {
    this.singleThreadExecutor = singleThreadExecutor;
    this.mediaClientLibFactory = mediaClientLibFactory;
  }

  @Override
  public void create(LazyObjectHolder.ObjectCallback<MediaClientLib> callback) {
    // The factory and the callback both run on this executor, not on the caller's thread; the
    // holder then re-posts the result to its own executor.
    singleThreadExecutor.execute(() -> callback.run(mediaClientLibFactory.create()));
  }

  @Override
  public void release(MediaClientLib mediaClientLib) {
    mediaClientLib.release();
  }
}

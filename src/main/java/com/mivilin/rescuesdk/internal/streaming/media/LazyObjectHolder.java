package com.mivilin.rescuesdk.internal.streaming.media;

/**
 * Hands out one shared object, created on first use and released when its last holder lets go.
 */
public interface LazyObjectHolder<ObjectType> {

    interface ObjectCallback<ObjectType> {
        void run(ObjectType object);
    }

    /**
     * Takes a hold and passes the object to the callback once it exists.
     */
    void obtain(ObjectCallback<ObjectType> obtainedCallback);

    /**
     * Gives back one hold taken with obtain.
     */
    void release();

    /**
     * Runs the callback only if the object is held and created.
     */
    void runIfExists(ObjectCallback<ObjectType> callback);
}

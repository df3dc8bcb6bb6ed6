/*
 * Keeps one lazily created, reference-counted object. The first obtain() asks a LifecycleStrategy
 * to create it asynchronously. Callers that arrive while creation is running wait in a queue, and
 * callers that arrive afterwards get the existing object directly. The release() that brings the
 * count to zero hands the object back to the strategy. All state (count, object, creating flag,
 * waiting callbacks) is read and written only inside tasks posted to the given executor. The
 * fields stay consistent without locks only if that executor runs one task at a time.
 */
package com.mivilin.rescuesdk.internal.streaming.media;

import com.mivilin.rescuesdk.internal.util.log.InternalLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

import org.slf4j.Logger;

public class LazyObjectHolderImpl<ObjectType> implements LazyObjectHolder<ObjectType> {

    /**
     * create may report its result on any thread and at any later time. release receives either
     * the held object once the count reaches zero, or a newly created object that nobody holds
     * anymore.
     */
    public interface LifecycleStrategy<ObjectType> {
        /**
         * Calls the given callback to pass the created object to it.
         */
        void create(ObjectCallback<ObjectType> objectCreatedCallback);
        void release(ObjectType object);
    }

    private final Logger logger =InternalLoggerFactory.getLogger(getClass());

    private final LifecycleStrategy<ObjectType> lifecycleStrategy;
    private Executor singleThreadExecutor;
    private ObjectType object;
    /**
     * Number of obtain() calls not yet matched by release(), including callers still waiting for
     * the object to be created.
     */
    private int counter;
    /**
     * True from the request to the strategy until its result is processed, so obtains made in
     * between queue up instead of starting a second creation.
     */
    private boolean creating;
    /**
     * Callbacks waiting for the object being created; emptied once the creation result is handled.
     */
    private List<ObjectCallback<ObjectType>> callbacks = new ArrayList<>();

    public LazyObjectHolderImpl(LifecycleStrategy<ObjectType> lifecycleStrategy,
                                Executor singleThreadExecutor) {
        this.lifecycleStrategy = lifecycleStrategy;
        this.singleThreadExecutor = singleThreadExecutor;
    }

    @Override
    public void obtain(final ObjectCallback<ObjectType> obtainedCallback) {
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The count goes up before the object exists, so a release() queued before
                // creation finishes is matched against this obtain.
                ++counter;
                if (object == null) {
                    callbacks.add(obtainedCallback);

                    if (creating == false) {
                        creating = true;

                        lifecycleStrategy.create(new ObjectCallback<ObjectType>() {
                            @Override
                            public void run(final ObjectType obj) {
                                // The strategy may call back on another thread, so the result is
                                // posted back to the executor before any field is touched.
                                singleThreadExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        creating = false;
                                        // Example: obtain() then release() before creation ends
                                        // leaves counter at 1 then 0, so the new object is
                                        // released at once and the queued callbacks are dropped
                                        // without running.
                                        if (counter > 0) {
                                            object = obj;
                                            for (ObjectCallback<ObjectType> callback : callbacks) {
                                                callback.run(object);
                                            }
                                            // Once the queue is cleared and object is set, later
                                            // obtains take the direct path below.
                                            callbacks.clear();
                                        } else {
                                            // There was a call to release() while creating
                                            lifecycleStrategy.release(obj);
                                            callbacks.clear();
                                        }
                                    }
                                });
                            }
                        });
                    }
                } else {
                    obtainedCallback.run(object);
                }
            }
        });
    }

    @Override
    public void release() {
        singleThreadExecutor.execute(() -> {
            // Extra releases are ignored with a warning, so the count never goes negative.
            if (counter <= 0) {
                logger.warn("release() was called more times than obtain()");
                return;
            }

            --counter;
            // If creation is still running, object is null here; the creation result later finds
            // counter at 0 and releases the new object itself.
            if (counter == 0) {
                if (object != null) {
                    lifecycleStrategy.release(object);
                    object = null;
                }
            }
        });
    }

    @Override
    public void runIfExists(ObjectCallback<ObjectType> callback) {
        singleThreadExecutor.execute(() -> {
            // Unlike obtain(), this neither triggers creation nor counts as a holder; the callback
            // is skipped when nothing is held.
            if (counter > 0 && object != null) {
                callback.run(object);
            }
        });
    }
}

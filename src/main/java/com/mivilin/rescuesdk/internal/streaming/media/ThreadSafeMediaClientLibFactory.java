/*
 * Creates MediaClientLib instances on one dedicated background thread and wraps them in dynamic
 * proxies, so calls made on the library run on that thread, and so do calls on any MediaSession it
 * returns. create() queues the raw factory's work on the executor and blocks its caller on a
 * ConditionVariable until that task ends. BackgroundInvoker sends each proxied call to the same
 * executor. Calls with a return value, and release(), wait for the result and rethrow the target's
 * exception. Other void calls return at once without waiting. The library proxy and every session
 * proxy it hands out share the one executor, so all their work runs serially in queue order.
 */
package com.mivilin.rescuesdk.internal.streaming.media;

import android.content.Context;
import android.os.ConditionVariable;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.mivilin.mediaclientlibjava.MediaClientLib;
import com.mivilin.mediaclientlibjava.MediaSession;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.internal.util.MethodInvocationCaptor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadSafeMediaClientLibFactory implements MediaClientLibFactory {
    /**
     * The Method object for release(), recorded at class load by calling release() through
     * MethodInvocationCaptor. release() is the only void method whose proxied call the caller
     * waits for.
     */
    private static final Method METHOD_RELEASE = getReleaseMethod();

    private final Logger logger = LoggerFactory.getLogger(getClass().getName());
    /**
     * Built in the constructor from a single-thread executor, so library creation and all proxied
     * calls run one at a time in submission order.
     */
    private Executor executor;
    /**
     * The underlying factory, injected under the name "raw", that actually builds the library.
     */
    private MediaClientLibFactory mediaClientLibFactory;
    private EventDispatcher bus;

    Context context;

    @Inject
    public ThreadSafeMediaClientLibFactory(@Named("raw") MediaClientLibFactory mediaClientLibFactory,
                                           EventDispatcher bus,
                                           Context context) {
        this.mediaClientLibFactory = mediaClientLibFactory;
        this.bus = bus;
        this.context = context;

        executor = createExecutor();
    }

    @Override
    public MediaClientLib create() {
        final Holder resultHolder = new Holder();
        final ConditionVariable isReadyVariable = new ConditionVariable();
        // Creation runs on the executor thread, the same thread that later serves the library's
        // proxied calls.
        executor.execute(() -> {
            try {
                MediaClientLib lib = mediaClientLibFactory.create();
                if (lib != null) {
                    // If the factory returns null, the holder stays empty and create() returns
                    // null.
                    resultHolder.setValue(wrapWithProxy(lib, MediaClientLib.class, executor, bus));
                } else {
                    logger.error("Failed to create mediaLib");
                }
            } finally {
                // Opened on every path, a throwing factory included, so the waiting caller is
                // always released.
                isReadyVariable.open();
            }
        });
        // Must not be called from the executor's own thread, since the queued task could then
        // never run. If the factory throws, the exception stays on the worker thread and the
        // caller gets null.
        isReadyVariable.block();
        return (MediaClientLib) resultHolder.getValue();
    }

    /**
     * Builds a JDK proxy that implements only interfaceClass and routes every method through
     * BackgroundInvoker; a null target gives null, so a null session result is passed through
     * unwrapped.
     */
    private static <WrapperInterface> WrapperInterface wrapWithProxy(WrapperInterface target,
                                                                     Class<WrapperInterface> interfaceClass,
                                                                     Executor executor,
                                                                     EventDispatcher bus) {
        if (target == null) {
            return null;
        }
        Class[] interfaces = new Class[]{interfaceClass};
        WrapperInterface proxy = (WrapperInterface) Proxy.newProxyInstance(ThreadSafeMediaClientLibFactory.class.getClassLoader(),
                interfaces, new BackgroundInvoker(executor, target, bus));
        return proxy;
    }

    private static Method getReleaseMethod() {
        MethodInvocationCaptor<MediaClientLib> mediaClientLibCapture = new MethodInvocationCaptor<>(MediaClientLib.class);
        mediaClientLibCapture.capture().release();
        return mediaClientLibCapture.getCapturedMethod();
    }

    private Executor createExecutor() {
        // Keeps only the execute method of a one-thread ExecutorService as an Executor.
        return Executors.newSingleThreadExecutor()::execute;
    }

    /**
     * Lets other code queue work on the same thread that serves the library calls.
     */
    public Executor getExecutor() {
        return executor;
    }

    private static class BackgroundInvoker implements InvocationHandler {
        @SuppressWarnings("FieldCanBeLocal")
        private Executor backgroundExecutor;
        private Object objectToInvoke;
        private EventDispatcher bus;

        public BackgroundInvoker(Executor backgroundExecutor, Object objectToInvoke, EventDispatcher bus) {
            this.backgroundExecutor = backgroundExecutor;
            this.objectToInvoke = objectToInvoke;
            this.bus = bus;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            final Holder resultHolder = new Holder();
            final Holder errorHolder = new Holder();
            final ConditionVariable isReadyVariable = new ConditionVariable();
            backgroundExecutor.execute(() -> {
                try {
                    Object result = method.invoke(objectToInvoke, args);
                    // Matches on the declared return type: a returned MediaSession is wrapped with
                    // the same executor, so its calls are also serialized on the library thread.
                    if (method.getReturnType() == MediaSession.class) {
                        result = wrapWithProxy((MediaSession) result, MediaSession.class,
                                backgroundExecutor, bus);
                    }
                    resultHolder.setValue(result);
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                    // Stores the target's own exception, not the reflection wrapper, so the
                    // waiting caller can rethrow it unchanged.
                    errorHolder.setValue(e.getCause());
                    // No caller waits on a plain void call, so its failure is thrown on the
                    // executor thread instead of being handed back.
                    if (method.getReturnType() == void.class && !method.equals(METHOD_RELEASE)) {
                        throw new RuntimeException(e);
                    }
                } finally {
                    isReadyVariable.open();
                }
            });
            // Example: a method returning int blocks here and gets the boxed value. A void method
            // other than release() is only queued and returns null at once, so its effect may not
            // have happened yet when the caller moves on.
            if (method.getReturnType() != void.class || method.equals(METHOD_RELEASE)) {
                isReadyVariable.block();
                Throwable error = (Throwable) errorHolder.getValue();
                if (error != null) {
                    throw error;
                }
            }
            // For void calls that did not wait, the holder is read before the task has run, so
            // null is returned, which suits a void method.
            return resultHolder.getValue();
        }

    }

    /**
     * Mutable box that lets the lambdas hand a value back through an effectively final local
     * variable.
     */
    private static class Holder {
        private Object value;

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
}

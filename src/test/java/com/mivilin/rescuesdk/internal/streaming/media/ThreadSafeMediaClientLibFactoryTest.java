/*
 * Checks that a MediaClientLib failure on the factory's library thread does not leave the calling
 * thread blocked. Every method of the proxied library throws IllegalStateException. release is
 * called on a client from create(), on a separate daemon thread that is given five seconds.
 */
package com.mivilin.rescuesdk.internal.streaming.media;

import static org.junit.Assert.assertFalse;

import com.mivilin.mediaclientlibjava.MediaClientLib;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A media library call that throws on the library thread must not leave its caller waiting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ThreadSafeMediaClientLibFactoryTest {

    @Test
    public void releaseThatThrowsStillReturns() throws InterruptedException {
        MediaClientLib throwing = (MediaClientLib) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MediaClientLib.class}, (proxy, method, args) -> {
                    throw new IllegalStateException("library failure");
                });
        ThreadSafeMediaClientLibFactory factory = new ThreadSafeMediaClientLibFactory(() -> throwing,
                new EventDispatcher(), RuntimeEnvironment.getApplication());

        // A hang then shows up as a thread that is still alive rather than blocking the test
        // itself. As a daemon thread, a stuck caller does not keep the JVM running.
        Thread caller = new Thread(() -> factory.create().release());
        caller.setDaemon(true);
        caller.start();
        // join returns after at most five seconds either way, and isAlive then tells whether
        // release came back.
        caller.join(5_000);

        assertFalse("caller still waiting", caller.isAlive());
    }
}

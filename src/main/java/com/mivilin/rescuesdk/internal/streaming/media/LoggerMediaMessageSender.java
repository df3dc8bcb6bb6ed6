/*
 * Builds a dynamic-proxy MediaMessageSender whose methods only write their own name to the trace
 * log and return null, so every message sent through it is dropped.
 */
package com.mivilin.rescuesdk.internal.streaming.media;

import com.google.common.reflect.AbstractInvocationHandler;
import com.mivilin.rescuesdk.internal.streaming.comm.MediaMessageSender;
import com.mivilin.rescuesdk.internal.util.log.InternalLoggerFactory;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.slf4j.Logger;

/**
 * A MediaMessageSender that only logs the names of the invoked methods at trace level.
 */
public class LoggerMediaMessageSender {

    private final Logger logger = InternalLoggerFactory.getLogger(getClass());

    public MediaMessageSender create() {
        return (MediaMessageSender) Proxy.newProxyInstance(MediaMessageSender.class.getClassLoader(),
            new Class<?>[]{MediaMessageSender.class},
            new AbstractInvocationHandler() {
                @Override
                protected Object handleInvocation(Object proxy, Method method, Object[] args) throws Throwable {
                    logger.trace(String.format("%s invoked on LoggerMediaMessageSender", method.getName()));
                    // A proxy method with a primitive return type would throw NullPointerException
                    // when this null is unboxed.
                    return null;
                }
            }
        );
    }
}

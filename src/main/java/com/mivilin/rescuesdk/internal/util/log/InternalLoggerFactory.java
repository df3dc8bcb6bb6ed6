/*
 * Logger names are "rescuesdk.internal." plus the simple class name, so classes with the same
 * simple name share a logger.
 */
package com.mivilin.rescuesdk.internal.util.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loggers for the SDK's own diagnostics.
 */
public final class InternalLoggerFactory {
    private InternalLoggerFactory() {
    }

    public static Logger getLogger(Class<?> clazz) {
        return LoggerFactory.getLogger("rescuesdk.internal." + clazz.getSimpleName());
    }
}

package com.mivilin.rescuesdk.internal.util.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loggers for messages meant for the app developer using the SDK.
 */
public final class ExternalLoggerFactory {
    private ExternalLoggerFactory() {
    }

    public static Logger getLogger(Class<?> clazz) {
        return LoggerFactory.getLogger("rescuesdk." + clazz.getSimpleName());
    }
}

/*
 * Reports whether display viewing and input event injection can be offered.
 */
package com.mivilin.rescuesdk.internal.streaming;

public interface FeatureAvailabilityChecker {
    boolean isDisplayViewAvailable();

    boolean isEventInjectionAvailable();
}

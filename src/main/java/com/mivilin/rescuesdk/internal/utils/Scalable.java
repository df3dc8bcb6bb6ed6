package com.mivilin.rescuesdk.internal.utils;

/**
 * A view that shows stream frames and scales itself to their aspect.
 */
public interface Scalable {
    ViewScaler scaler();
}

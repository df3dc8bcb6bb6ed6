package com.salesforce.android.service.common.utilities.functional;

/**
 * Consumer can optionally be used to perform an action that doesn't have a return value.
 *
 */
public interface Consumer<T> {
    /**
     * Performs an action based off of the consumed value.
     * @param value the value to be consumed.
     */
    void consume(T value);
}

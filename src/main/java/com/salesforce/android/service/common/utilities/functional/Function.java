package com.salesforce.android.service.common.utilities.functional;

/**
 * Function can be implemented as a generic means of performing optional data transformations.
 * An instance of Function can then be passed to a method and will return a transformed version of the input value.
 *
 * @param <T> input type to run through the function.
 * @param <S> output type return after running through the function.
 */
public interface Function<T, S> {
    /**
     * Takes the provided data and will apply any modifications or data transformations
     * @param input data to be transformed.
     * @return the newly transformed data.
     */
    S apply(T input);
}

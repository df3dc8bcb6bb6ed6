package com.salesforce.android.service.common.utilities.functional;

import java.lang.ref.WeakReference;

/**
 * OptionalReference wraps an Object within a WeakReference and provides methods to perform actions related to keeping, clearing and null checking.
 *
 * @param <T>
 */
public class OptionalReference<T> extends WeakReference<T> {
    /**
     * Holds the value weakly, so this wrapper never keeps it alive; get() can start returning null
     * at any time after the last strong reference is gone.
     */
    public OptionalReference(T value) {
        super(value);
    }

    @Override
    public T get() {
        return super.get();
    }

    /**
     * @return true if the reference exists, false if not.
     */
    public boolean isPresent() {
        return get() != null;
    }

    /**
     * Checks if the passed in value is equivalent to the current saved value.
     *
     * @param value value to be compared.
     * @return true if the values match, false if not.
     */
    public boolean is(T value) {
        // Compares identity, not equals(). Once the referent has been collected, is(null) returns
        // true.
        return value == get();
    }

    /**
     * Clears the saved value if the object passed in is the same as the saved value.
     *
     * @param value value that will be used for comparison and cleared if necessary.
     */
    public void clearIfSame(T value) {
        if (is(value)) {
            clear();
        }
    }

    /**
     * If a current non-null value is found - the Consumer will consume it.
     *
     * @param consumer will consume the reference value if present.
     */
    public void ifPresent(Consumer<? super T> consumer) {
        // Reads the referent once so the null check and the consumer see the same object, even if
        // it is collected in between.
        T present = get();
        if (present != null) {
            consumer.consume(present);
        }
    }

    /**
     * @param other value to provide in the absence of an existing reference value.
     * @return existing reference value or passed in value if no reference is found.
     */
    public T orElse(T other) {
        T value = get();
        return (value != null) ? value : other;
    }
}

package com.mivilin.rescuesdk.api.eventbus;

/**
 * Keeps the last dispatched event of one type. Added to an {@link EventDispatcher}, it hands
 * that event to each subscriber added later, so late subscribers learn the current state.
 */
public final class Producer<T> {
    private final Class<T> eventClass;
    private volatile T last;

    private Producer(Class<T> eventClass) {
        this.eventClass = eventClass;
    }

    public static <T> Producer<T> forClass(Class<T> eventClass) {
        return new Producer<>(eventClass);
    }

    void offer(Object event) {
        if (eventClass.isInstance(event)) {
            last = eventClass.cast(event);
        }
    }

    T getLast() {
        return last;
    }
}

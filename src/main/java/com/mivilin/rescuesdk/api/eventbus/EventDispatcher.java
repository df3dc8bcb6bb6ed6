/*
 * Registers subscriber objects and Producer caches, and delivers each dispatched event by
 * reflection to the matching @Subscribe methods. dispatch first lets every producer record the
 * event, then queues one task that walks the current subscribers. add queues each producer's last
 * event for a newly added subscriber. The no-argument constructor delivers on the calling thread.
 */
package com.mivilin.rescuesdk.api.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Event bus: dispatch hands an event to every {@link Subscribe} method of the added objects whose
 * parameter type the event is an instance of. Deliveries run on the given executor in dispatch
 * order; {@link Producer}s added here replay their last event to subscribers added later.
 */
public class EventDispatcher {
    private final Executor deliveryExecutor;
    private final CopyOnWriteArrayList<Object> subscribers = new CopyOnWriteArrayList<>();
    private final List<Producer<?>> producers = new CopyOnWriteArrayList<>();

    public EventDispatcher() {
        this(Runnable::run);
    }

    public EventDispatcher(Executor deliveryExecutor) {
        this.deliveryExecutor = deliveryExecutor;
    }

    public void add(Object subscriber) {
        // A Producer only caches events and never receives deliveries itself.
        if (subscriber instanceof Producer) {
            producers.add((Producer<?>) subscriber);
            return;
        }
        // addIfAbsent makes a repeated add of the same object a no-op, so cached events are not
        // replayed to it twice.
        if (subscribers.addIfAbsent(subscriber)) {
            for (Producer<?> producer : producers) {
                Object last = producer.getLast();
                if (last != null) {
                    // Replays go through the same executor as dispatches, so on a serial executor
                    // they are ordered with later events.
                    deliveryExecutor.execute(() -> deliver(subscriber, last));
                }
            }
        }
    }

    public void remove(Object subscriber) {
        subscribers.remove(subscriber);
        producers.remove(subscriber);
    }

    public void dispatch(Object event) {
        for (Producer<?> producer : producers) {
            producer.offer(event);
        }
        deliveryExecutor.execute(() -> {
            // Iteration runs over a snapshot of the list, so an add or remove during delivery does
            // not throw.
            for (Object subscriber : subscribers) {
                deliver(subscriber, event);
            }
        });
    }

    private static void deliver(Object subscriber, Object event) {
        // getMethods lists only public methods, inherited ones included, so @Subscribe methods
        // must be public; a subclass event also reaches methods that take its superclass.
        for (Method method : subscriber.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes().length == 1
                    && method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.setAccessible(true);
                    method.invoke(subscriber, event);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    // A subscriber's exception is rethrown unwrapped and ends this task, so the
                    // remaining subscribers do not receive this event.
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
                }
            }
        }
    }
}

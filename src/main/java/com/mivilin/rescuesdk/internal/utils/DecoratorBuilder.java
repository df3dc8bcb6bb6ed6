package com.mivilin.rescuesdk.internal.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps an object in a chain of decorations, applied in the order they were added.
 */
public class DecoratorBuilder<T> {

    public interface Decoration<T> {
        T decorate(T target);
    }

    private final List<Decoration<T>> decorations;

    private DecoratorBuilder(List<Decoration<T>> decorations) {
        this.decorations = decorations;
    }

    public static <T> DecoratorBuilder<T> forClass(Class<T> decoratedClass) {
        return new DecoratorBuilder<>(new ArrayList<>());
    }

    /**
     * Adds a decoration and returns this builder.
     */
    public DecoratorBuilder<T> decorate(Decoration<T> decoration) {
        decorations.add(decoration);
        return this;
    }

    public T build(T target) {
        T decorated = target;
        for (Decoration<T> decoration : decorations) {
            decorated = decoration.decorate(decorated);
        }
        return decorated;
    }
}

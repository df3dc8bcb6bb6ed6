/*
 * Builds a dynamic proxy of the interface whose handler stores the Method of each call. Calling a
 * method through capture() therefore makes getCapturedMethod() return it, and the latest call
 * wins, including Object methods like toString.
 */
package com.mivilin.rescuesdk.internal.util;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Finds a Method by calling it on a recording proxy: {@code captor.capture().release()} makes
 * {@link #getCapturedMethod()} return release().
 */
public class MethodInvocationCaptor<T> {
    private final T proxy;
    private Method capturedMethod;

    public MethodInvocationCaptor(Class<T> interfaceClass) {
        proxy = interfaceClass.cast(Proxy.newProxyInstance(interfaceClass.getClassLoader(),
                new Class<?>[]{interfaceClass}, (p, method, args) -> {
                    capturedMethod = method;
                    Class<?> returnType = method.getReturnType();
                    // A null return for a primitive type would make the proxy throw on unboxing.
                    // An element of a new one-element primitive array is the zero value, or false
                    // for boolean.
                    if (returnType.isPrimitive() && returnType != void.class) {
                        return Array.get(Array.newInstance(returnType, 1), 0);
                    }
                    return null;
                }));
    }

    public T capture() {
        return proxy;
    }

    public Method getCapturedMethod() {
        return capturedMethod;
    }
}

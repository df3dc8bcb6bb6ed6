package com.mivilin.rescuesdk.internal.util;

import java.lang.reflect.Proxy;

/**
 * Implementations of interfaces that do nothing: every call returns null, false or zero, or a
 * no-op of the interface it returns (a no-op factory makes no-op objects).
 */
public final class NoOp {
    private final Object proxy;

    private NoOp(Class<?>... interfaces) {
        proxy = Proxy.newProxyInstance(NoOp.class.getClassLoader(), interfaces, (p, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals": return p == args[0];
                    case "hashCode": return System.identityHashCode(p);
                    default: return "NoOp" + java.util.Arrays.toString(interfaces);
                }
            }
            return defaultValue(method.getReturnType());
        });
    }

    public static <T> T forClass(Class<T> interfaceClass) {
        return new NoOp(interfaceClass).as(interfaceClass);
    }

    /**
     * One object implementing all the given interfaces.
     */
    public static NoOp forClasses(Class<?>... interfaces) {
        return new NoOp(interfaces);
    }

    public <T> T as(Class<T> interfaceClass) {
        return interfaceClass.cast(proxy);
    }

    private static Object defaultValue(Class<?> type) {
        if (type.isInterface()) return forClass(type);
        if (!type.isPrimitive() || type == void.class) return null;
        if (type == boolean.class) return false;
        if (type == char.class) return '\0';
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == long.class) return 0L;
        if (type == int.class) return 0;
        if (type == short.class) return (short) 0;
        return (byte) 0;
    }
}

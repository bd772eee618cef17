package com.tencent.gatherer.core.internal;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of interfaces and the classes that implement them. get creates the implementation once
 * (public no-argument constructor), lets the subclass turn it into what callers get, and keeps
 * that; a null from onCreatedObject is not kept, so a later get tries again.
 */
public abstract class BaseContext {
    private final Map<Class<?>, Class<?>> clazz = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> objects = new HashMap<>();

    protected abstract Object onCreatedObject(Class<?> clazz, Object data);

    public synchronized <T> void register(Class<T> interfaceClz, Class<?> implClz) {
        clazz.put(interfaceClz, implClz);
        objects.remove(interfaceClz);
    }

    /** Interface to implementation class, as registered. */
    public Map<Class<?>, Class<?>> getClazz() {
        return clazz;
    }

    public synchronized <T> T get(Class<T> interfaceClz) {
        Object object = objects.get(interfaceClz);
        if (object == null) {
            Class<?> implClz = clazz.get(interfaceClz);
            if (implClz == null) {
                return null;
            }
            try {
                object = onCreatedObject(interfaceClz, implClz.newInstance());
            } catch (ReflectiveOperationException e) {
                return null;
            }
            if (object != null) {
                objects.put(interfaceClz, object);
            }
        }
        return interfaceClz.cast(object);
    }
}

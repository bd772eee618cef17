package com.tencent.gatherer.core.internal.provider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Hands each call on a provider proxy to the implementation; what the implementation throws is
 * thrown as it is.
 */
public class ProviderDynamicProxy implements InvocationHandler {
    private final Object target;

    public ProviderDynamicProxy(Object target) {
        this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}

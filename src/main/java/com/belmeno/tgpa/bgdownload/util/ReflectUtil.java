package com.belmeno.tgpa.bgdownload.util;

import java.lang.reflect.Method;

public class ReflectUtil {

    /** The result of the named class's static no-argument method; null on any failure. */
    public static Object invokeStatic(String className, String methodName) {
        try {
            return Class.forName(className).getMethod(methodName).invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    /** The object's public method of that name and those parameter types; null if it has none. */
    public static Method getMethod(Object target, String methodName, Class[] parameterTypes) {
        try {
            return target.getClass().getMethod(methodName, parameterTypes);
        } catch (Exception e) {
            return null;
        }
    }

    public static Class<?> loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (Exception e) {
            return null;
        }
    }

    public static Object invokeStaticMethod(String className, String methodName, Class[] parameterTypes,
                                            Object[] args) throws Exception {
        return Class.forName(className).getMethod(methodName, parameterTypes).invoke(null, args);
    }
}

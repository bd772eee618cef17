/*
 * Reflection helpers that look up a class by its fully qualified name and then call a public
 * method or read and write a field on it. The method helpers use getMethod, so they reach public
 * methods, including inherited ones. The field helpers use getDeclaredField plus setAccessible, so
 * they reach fields of any access declared on that exact class but not inherited ones. Every
 * failure surfaces as an exception to the caller; nothing is caught or cached, so each call
 * repeats the class and member lookup.
 */
package com.tencent.gcloud.gpm.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RefInvoke {
    public static Object invokeStaticMethod(String class_name, String method_name,
                                            Class[] paramTypes, Object[] paramValues)
            throws SecurityException, IllegalArgumentException, NoSuchMethodException,
            InvocationTargetException, ClassNotFoundException, IllegalAccessException {

        Class obj_class = Class.forName(class_name);
        // getMethod finds only public methods, inherited ones included. paramTypes must match the
        // declared parameter types exactly, with primitives given as int.class and so on.
        Method method = obj_class.getMethod(method_name, paramTypes);
        // A null target makes this a static call; invoke unwraps primitives from paramValues and
        // wraps exceptions thrown by the method in InvocationTargetException.
        return method.invoke(null, paramValues);
    }

    public static Object invokeMethod(String class_name, String method_name, Object obj,
                                      Class[] paramTypes, Object[] paramValues)
            throws SecurityException, IllegalArgumentException, NoSuchMethodException,
            InvocationTargetException, ClassNotFoundException, IllegalAccessException {

        Class obj_class = Class.forName(class_name);
        Method method = obj_class.getMethod(method_name, paramTypes);
        // For an instance method obj must be an instance of the named class, else invoke throws
        // IllegalArgumentException; for a static method obj is ignored.
        return method.invoke(obj, paramValues);
    }

    public static Method getMethod(String class_name, String method_name,
                                   Class[] paramTypes) throws SecurityException, IllegalArgumentException,
            NoSuchMethodException, InvocationTargetException,
            ClassNotFoundException, IllegalAccessException {

        Class obj_class = Class.forName(class_name);
        // Performs the lookup only; the returned Method can be invoked repeatedly without a new
        // class and method search.
        return obj_class.getMethod(method_name, paramTypes);
    }

    public static Object invokeMethod(Class obj_class, String method_name, Object obj,
                                      Class[] paramTypes, Object[] paramValues)
            throws SecurityException, IllegalArgumentException, NoSuchMethodException,
            InvocationTargetException, ClassNotFoundException, IllegalAccessException {
        // Works like the string-named variant but takes the Class directly, so no Class.forName
        // lookup or ClassNotFoundException can occur despite the throws clause.
        Method method = obj_class.getMethod(method_name, paramTypes);
        return method.invoke(obj, paramValues);
    }

    public static Object getFieldObject(String class_name, Object obj, String fieldName)
            throws SecurityException, ClassNotFoundException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        Class obj_class = Class.forName(class_name);
        java.lang.reflect.Field field = obj_class.getDeclaredField(fieldName);
        // Lifts Java access checks so private and protected fields can be read; obj is ignored
        // when the field is static.
        field.setAccessible(true);
        return field.get(obj);
    }

    public static Object getStaticFieldObject(String class_name, String fieldName)
            throws SecurityException, ClassNotFoundException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        Class obj_class = Class.forName(class_name);
        java.lang.reflect.Field field = obj_class.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(null);
    }

    public static void setFieldObject(String class_name, String fieldName,
                                      Object obj, Object fieldValue) throws SecurityException,
            ClassNotFoundException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        Class obj_class = Class.forName(class_name);
        Field field = obj_class.getDeclaredField(fieldName);
        field.setAccessible(true);
        // field.set unboxes fieldValue for primitive fields and throws IllegalArgumentException if
        // the type does not fit.
        field.set(obj, fieldValue);
    }

    public static void setStaticFieldObject(String class_name, String fieldName,
                                            Object fieldValue) throws SecurityException,
            ClassNotFoundException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        Class obj_class = Class.forName(class_name);
        Field field = obj_class.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, fieldValue);
    }

}

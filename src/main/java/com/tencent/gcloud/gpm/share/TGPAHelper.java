/*
 * Reads a value named XID from the PerformanceAdjuster class through reflection. It returns "NA"
 * whenever the class, its getDataFromTGPA method or an instance cannot be obtained, or when the
 * call fails or returns null. After the first success the class and method lookups are cached in
 * static fields, so later calls skip Class.forName and getDeclaredMethod, while a fresh instance
 * is built on every call. The nested Reflection class wraps class loading, construction, static
 * method calls and field reads, and each of its helpers catches reflective exceptions and returns
 * null in their place.
 */
package com.tencent.gcloud.gpm.share;

import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * get xid from tgpa
 */
public class TGPAHelper {

    private static final String TGPAMAINENTRY = "com.tencent.kgvmp.PerformanceAdjuster";
    /**
     * Caches the looked-up class. It stays null if loading fails, so the next call retries
     * Class.forName.
     */
    private static Class<?> sTGPAClass = null;
    private static Method sGetDataFromTGPAMethod = null;
    private static Object sTGPAInstance = null;

    public static String getXid() {
        if (sTGPAClass == null) {
            try {
                sTGPAClass = Class.forName(TGPAMAINENTRY);
            } catch (ClassNotFoundException e) {
                GPMLogger.e("Cannot reflect PerformanceAdjuster: " + e.getMessage());
            }
        }
        // This covers the failed lookup above: without the class there is nothing to call, so the
        // fallback "NA" is returned.
        if (sTGPAClass == null) {
            GPMLogger.e("cannot find: " + TGPAMAINENTRY);
            return "NA";
        }

        if (sGetDataFromTGPAMethod == null) {
            try {
                // The method is looked up with two String parameters. getDeclaredMethod finds it
                // whatever its visibility but does not search superclasses, and a failed lookup is
                // not cached, so it is retried on the next call.
                sGetDataFromTGPAMethod = sTGPAClass.getDeclaredMethod("getDataFromTGPA", String.class, String.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                GPMLogger.e("cannot reflect getDataFromTGPA");
                return "NA";
            }
        }

        if (sGetDataFromTGPAMethod == null) {
            return "NA";
        }

        // An empty params array (not null) takes the getConstructor branch with no parameter
        // types, so the class needs a public no-argument constructor here.
        sTGPAInstance = Reflection.newInstance(TGPAMAINENTRY, new Object[]{}, new Class[]{});
        if (sTGPAInstance == null) {
            GPMLogger.e("TGPAInstance is NULL");
            return "NA";
        }

        try {
            Object ret = sGetDataFromTGPAMethod.invoke(sTGPAInstance, "XID", "");
            // A null result becomes "NA"; anything else goes through String.valueOf, so a result
            // that is not a String yields its toString text.
            return ret != null ? String.valueOf(ret) : "NA";
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            e.printStackTrace();
            GPMLogger.e("cannot invoke GetDataFromTGPAMethod");
            return "NA";
        }
    }

    private static class Reflection {
        /**
         * Loads the class, finds a declared method with the given parameter types, makes it
         * accessible and invokes it with a null target, which works only for static methods. Any
         * caught exception is logged, and null is returned.
         */
        private static Object invokeStaticMethod(String cls_name, String method_name, Object[] params, Class<?>[] classes) {
            Object db = null;
            try {
                Class<?> clazz = Class.forName(cls_name);
                if (clazz != null) {
                    Method method = clazz.getDeclaredMethod(method_name, classes);

                    if (method != null) {
                        method.setAccessible(true);
                        db = method.invoke(null, params);
                    }
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                GPMLogger.e("ClassNotFoundException " + e.getMessage());
            } catch (NoSuchMethodException localNoSuchMethodException) {
                localNoSuchMethodException.printStackTrace();
                GPMLogger.e("localNoSuchMethodException " + localNoSuchMethodException.getMessage());
            } catch (InvocationTargetException localInvocationTargetException) {
                localInvocationTargetException.printStackTrace();
                GPMLogger.e("localInvocationTargetException " + localInvocationTargetException.getMessage());
            } catch (IllegalAccessException localIllegalAccessException) {
                localIllegalAccessException.printStackTrace();
                GPMLogger.e("localIllegalAccessException " + localIllegalAccessException.getMessage());
            } catch (Exception localException) {
                localException.printStackTrace();
                GPMLogger.e("localException " + localException.getMessage());
            }
            return db;
        }

        /**
         * A null params array uses Class.newInstance on the no-argument constructor. Otherwise
         * getConstructor matches the classes array against public constructors only and passes
         * params to the one it finds.
         */
        private static Object newInstance(String cls_name, Object[] params, Class<?>[] classes) {
            Object ret = null;

            try {
                Class<?> clazz = Class.forName(cls_name);
                if (clazz == null)
                    return ret;

                if (params == null) {
                    ret = clazz.newInstance();
                } else {
                    Constructor<?> constructor = clazz.getConstructor(classes);

                    if (constructor != null)
                        ret = constructor.newInstance(params);
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                GPMLogger.e("Ref ClassNotFoundException");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                GPMLogger.e("Ref NoSuchMethodException");
            } catch (InstantiationException e) {
                e.printStackTrace();
                GPMLogger.e("Ref InstantiationException");
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                GPMLogger.e("Ref IllegalAccessException");
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                GPMLogger.e("Ref InvocationTargetException");
            } catch (Exception e) {
                e.printStackTrace();
                GPMLogger.e("Ref other exception");
            }
            return ret;
        }

        /**
         * Reads the named declared field after setAccessible, with obj as the target; for a static
         * field the target is ignored, so null works. The three caught exceptions are only
         * printed, not logged through GPMLogger, and yield null.
         */
        private static Object getStaticField(String cls_name, String field_name, Object obj) {
            Object db = null;
            try {
                Class<?> clazz = Class.forName(cls_name);
                if (clazz != null) {
                    Field field = clazz.getDeclaredField(field_name);

                    if (field != null) {
                        field.setAccessible(true);
                        db = field.get(obj);
                    }
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            return db;
        }

    }

}

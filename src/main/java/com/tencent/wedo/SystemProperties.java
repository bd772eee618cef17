/*
 * Reads Android system properties by reflection on the hidden android.os.SystemProperties class.
 * Reflection failures are logged, and the caller gets an empty string from get or the supplied
 * default from getInt.
 */
package com.tencent.wedo;

import android.util.Log;

import java.lang.reflect.Method;

public class SystemProperties {

    private static final String TAG = NativeBridge.TAG;

    
    /**
     * Returns an empty string when the class or method cannot be reached.
     */
    public static String get(String key) {
        String value = "";
        try {
             Class<?> clz = Class.forName("android.os.SystemProperties");
             // 获取SystemProperties的方法get,入参为String类型
            Method method = clz.getMethod("get", String.class);
            // get是静态方法, 不需要实例
            Object object = null;
            // 调用SystemProperties的get方法
            value = (String) method.invoke(object, key);
        } catch (Exception e) {
            Log.e(TAG, "get SystemProperties error: " + e.getMessage());
        }
        return value;
    }

    /**
     * The default is passed both to the platform method and kept as the fallback, so it comes back
     * whether the property is absent or reflection fails.
     */
    public static Integer getInt(String key, int def) {
        Integer ret = def;
        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Class[] paramTypes = {String.class, int.class};
            Method getInt = clz.getMethod("getInt", paramTypes);
            Object object = null;
            Object[] parameters = new Object[] {new String(key), new Integer(def)};
            ret = (Integer) getInt.invoke(object, parameters);
        } catch (Exception e) {
            Log.e(TAG, "getInt SystemProperties error: " + e.getMessage());
        }
        return ret;
    }
}

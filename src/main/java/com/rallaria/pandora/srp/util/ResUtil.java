package com.rallaria.pandora.srp.util;

import android.content.Context;

import com.rallaria.pandora.srp.util.log.LogUtil;

/**
 * Looks resources up by name in the host app's package, so the plug-in's code needs no R of its
 * own. Unknown names give 0 (an empty array for a styleable).
 */
public class ResUtil {
    private static final String TAG = "PSR ResUtil";

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static String getString(Context context, String name) {
        int id = getIdentifier(context, name, "string");
        return id == 0 ? "" : context.getResources().getString(id);
    }

    /**
     * The attribute ids of a declare-styleable, read from the app's R.styleable.
     */
    public static int[] getStyleableIntArray(Context context, String styleable) {
        Object value = getStyleableField(context, styleable);
        return value instanceof int[] ? (int[]) value : new int[0];
    }

    /**
     * The index of one attribute in its styleable's array, e.g. PSRStrokedFontTextView_strokeColor.
     */
    public static int getStyleableFieldId(Context context, String styleable, String attr) {
        Object value = getStyleableField(context, styleable + "_" + attr);
        return value instanceof Integer ? (Integer) value : 0;
    }

    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    private static Object getStyleableField(Context context, String field) {
        try {
            Class<?> cls = Class.forName(context.getPackageName() + ".R$styleable", true,
                    context.getClassLoader());
            return cls.getField(field).get(null);
        } catch (Exception e) {
            LogUtil.e(TAG, "styleable " + field + " not found: " + e);
            return null;
        }
    }
}

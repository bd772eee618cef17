/*
 * Detects screen notches and cutouts and adjusts window layout around them. The brand dispatchers
 * pick one vendor probe from Build.BRAND: reflection into vendor classes for Huawei and vivo, a
 * package feature for OPPO, a system property read through getInt for Xiaomi, and a framework
 * resource for Samsung. Other helpers read vendor notch settings, toggle the Huawei notch flag on
 * a window, set the Android P cutout mode by reflection, and read DisplayCutout safe insets. The
 * reflective steps catch their failures and fall back to false, 0 or a status code instead of
 * throwing.
 */
package com.tencent.wedo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public class BangUtils {
    /**
     * Passed to Huawei's addHwFlags and clearHwFlags by the two window layout methods further
     * down.
     */
    final static public int FLAG_NOTCH_SUPPORT = 0x00010000;

    /**
     * Huawei probe: loads HwNotchSizeUtil through the context class loader and calls its static
     * hasNotchInScreen. On builds without that class, or on any reflective failure, the result
     * stays false and the reason is logged.
     */
    private static boolean hasNotchInScreen_huawei(Context context){
        boolean ret = false;
        Log.i("Bang", " hasNotchInScreen_huawei ");
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // The receiver is ignored for a static method, so the Class object is enough; the cast
            // unboxes the returned Boolean.
            ret = (boolean)get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.i("Bang", " huawei ClassNotFoundException e = " + e.getMessage() );
        } catch (NoSuchMethodException e) {
            Log.i("Bang", " huawei NoSuchMethodException e = " + e.getMessage() );
        } catch (Exception e) {
            Log.i("Bang", " huawei Exception  e = " + e.getMessage() );
        }
        Log.i("Bang", " huawei ret = " + ret );
        return ret;
    }

    public static boolean IsHuawei() {
        // Locale.ROOT keeps the upper-casing independent of the device language. The test asks
        // whether the literal contains the brand, so a brand of exactly HUAWEI or HONOR returns
        // true.
        String BRAND =  Build.BRAND.toUpperCase(Locale.ROOT);
        if ("HUAWEI".contains(BRAND) || "HONOR".contains(BRAND))
            return true;
        return false;
    }

    public static String GetStrBRAND() {
        return Build.BRAND;
    }

    /**
     * OPPO probe: checks a vendor system feature through PackageManager. An absent feature simply
     * gives false, and both catches, including Throwable, turn any other failure into false.
     */
    private static boolean hasNotchInScreen_oppo(Context context){
        boolean ret = false;
        try {
            ret = context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        }catch (Exception e){

        }catch (Throwable e){

        }
        return ret;
    }

    /**
     * vivo probe: calls FtFeature.isFeatureSupport by reflection with a feature mask. It differs
     * from hasNotchInScreen_vivo only in the mask passed. A missing class or method prints the
     * trace and yields false.
     */
    private static boolean hasRoundScreen_vivo(Context context){
        boolean ret = false;
        Log.i("Bang", " hasRoundScreen_vivo ");
        try {
            ClassLoader cl = context.getClassLoader();
            Class FtFeature = cl.loadClass("android.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport", int.class);
            ret = (boolean)get.invoke(FtFeature, 0x00000008);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * Same reflective call as hasRoundScreen_vivo, with a different mask; on non-vivo builds the
     * class lookup fails and false is returned.
     */
    private static boolean hasNotchInScreen_vivo(Context context){
        boolean ret = false;
        Log.i("Bang", " hasNotchInScreen_vivo ");
        try {
            ClassLoader cl = context.getClassLoader();
            Class FtFeature = cl.loadClass("android.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport", int.class);
            ret = (boolean)get.invoke(FtFeature, 0x00000020);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    private static boolean hasNotchInScreen_mi(Context context){
        boolean ret = false;
        // Only a property value of exactly 1 counts as a notch. Any other value, or the 0 default
        // when the property is missing or unreadable, gives false.
        int result = getInt(context,"ro.miui.notch", 0);
        if (result == 1) {
            ret = true;
        }
        return ret;
    }

    /**
     * 获取系统属性 int值
     *
     * @param name key
     * @param defaultValue 默认值
     * @return 返回的数值
     */
    @SuppressLint("UseValueOf")
    public static Integer getInt(Context context, String name, int defaultValue) {
        // result starts at defaultValue, so whatever throws before the invoke completes still
        // returns the default. Example: key ro.miui.notch with default 0 on a build lacking the
        // property returns 0.
        Integer result = defaultValue;
        try {
            ClassLoader cl = context.getClassLoader();
            // android.os.SystemProperties is a hidden framework class, so it is reached through
            // the class loader instead of a compile-time reference.
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            //参数类型
            Class[] typeArgs = new Class[2];
            typeArgs[0] = String.class;
            typeArgs[1] = int.class;
            Log.i("Bang", " getInt1 key = " + name + " def = " + defaultValue);
            Method get = SystemProperties.getMethod("getInt", typeArgs);
            //参数
            Object[] valueArgs = new Object[2];
            valueArgs[0] = new String(name);
            // Explicit boxing; the SuppressLint on the method silences lint's preference for
            // Integer.valueOf here.
            valueArgs[1] = new Integer(defaultValue);
            Log.i("Bang", " getInt2 key = " + name + " def = " + defaultValue);
            // Static method again, so the Class object serves as receiver; the int comes back
            // boxed as Integer.
            result = (Integer)get.invoke(SystemProperties, valueArgs);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.i("Bang", " IllegalArgumentException e " + e.getMessage());
            return defaultValue;

        }
        catch (Exception e) {
            e.printStackTrace();
            Log.i("Bang", " Exception e " + e.getMessage());
        }
        return result;
    }

    /**
     * Samsung probe: a non-empty framework string named config_mainBuiltInDisplayCutout is taken
     * as a notch. getIdentifier returns 0 when no such resource exists, which skips the lookup and
     * leaves false.
     */
    public static boolean hasNotchInScreen_samsung(Context context){
        boolean ret = false;
        try {
            Resources res = context.getResources();
            int resourceId = res.getIdentifier("config_mainBuiltInDisplayCutout", "string","android");
            String spec = null;
            if (resourceId > 0) {
                spec = res.getString(resourceId);
            }
            if (spec != null && ! TextUtils.isEmpty(spec)) {
                ret = true;
            }
        }
        catch (Exception e) {
            Log.i("Bang", " Exception e " + e.getMessage());
        }
        return ret;
    }



    public static boolean HasRoundScreen(Context context){
        // Only the vivo branch runs a probe. Huawei, OPPO, Xiaomi, Samsung and unlisted brands all
        // return false. Huawei is tested first, so branch order decides which probe a brand
        // reaches.
        boolean ret = false;
        String BRAND =  Build.BRAND.toUpperCase(Locale.ROOT);
        Log.i("Bang", "BRAND : " + BRAND);
        if(IsHuawei()) { // 华为
        } else if("OPPO".contains(BRAND)) { // OPPO
        } else if("VIVO".contains(BRAND)) { // VIVO
            ret = hasRoundScreen_vivo(context);
        } else if("XIAOMI".contains(BRAND)) { // 小米
        } else if("SAMSUNG".contains(BRAND)) { // samsung
        }
        return ret;
    }


    // 刘海屏幕
    public static boolean HasNotchInScreen(Context context) {
        // Dispatches to exactly one vendor probe by brand; unlisted brands get false without any
        // check. Example: a brand of xiaomi upper-cases to XIAOMI, fails the Huawei, OPPO and VIVO
        // tests, and reads ro.miui.notch.
        boolean ret = false;
        String BRAND =  Build.BRAND.toUpperCase(Locale.ROOT);
        Log.i("Bang", "BRAND : " + BRAND);
        if(IsHuawei()) { // 华为
            ret = hasNotchInScreen_huawei(context);
        } else if("OPPO".contains(BRAND)) { // OPPO
            ret = hasNotchInScreen_oppo(context);
        } else if("VIVO".contains(BRAND)) { // VIVO
            ret = hasNotchInScreen_vivo(context);
        } else if("XIAOMI".contains(BRAND)) { // 小米
            ret = hasNotchInScreen_mi(context);
        } else if("SAMSUNG".contains(BRAND)) { // samsung
            ret = hasNotchInScreen_samsung(context);
        }
        return ret;
    }



    // Huawei 是否打开了按钮
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean IsNotchSwitchOpen_huawei(Context context) {
        // Reads the Huawei secure setting display_notch_status. Any value other than 1, including
        // the 0 default when the setting is absent, is reported as true. Non-Huawei brands get
        // false without any settings read.
        boolean ret = false;
        final String DISPLAY_NOTCH_STATUS = "display_notch_status";
        String BRAND =  Build.BRAND.toUpperCase(Locale.ROOT);
        Log.i("Bang", " IsNotchSwitchOpen_huawei BRAND = " + BRAND);
        if(IsHuawei()) { // 华为
            // Settings.Secure.getInt with a default returns that default instead of throwing when
            // the key is missing.
            int notchStatus = Settings.Secure.getInt(context.getContentResolver(),DISPLAY_NOTCH_STATUS, 0);
            Log.i("Bang", "IsNotchSwitchOpen BRAND_HUAWEI = " + notchStatus);
            if (notchStatus != 1) {
                ret =  true;
            }
        }
        return ret;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean IsNotchSwitchOpen_xiaomi(Context context) {
        boolean ret = false;
        final String DISPLAY_NOTCH_STATUS_MI = "force_black";
        String BRAND =  Build.BRAND.toUpperCase(Locale.ROOT);
        Log.i("Bang", " IsNotchSwitchOpen_xiaomi BRAND = " + BRAND);
        if("XIAOMI".contains(BRAND)) {
            // Settings.Global exists only from API 17, hence the runtime guard on top of the
            // TargetApi annotation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Only a force_black value of 1 returns true; an absent setting reads as 0 and
                // returns false.
                int notchStatus = Settings.Global.getInt(context.getContentResolver(),DISPLAY_NOTCH_STATUS_MI, 0);
                Log.i("Bang", " IsNotchSwitchOpen BRAND_MI = " + notchStatus);
                if (notchStatus == 1) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    // 刘海屏幕 是否打开了按钮
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean IsNotchSwitchOpen(Context context) {
        // Only Huawei and Xiaomi have a setting to read; OPPO, vivo and other brands return false.
        // Each helper re-checks the brand itself, so calling it directly is also guarded.
        boolean ret = false;
        String BRAND =  Build.BRAND.toUpperCase(Locale.ROOT);
        Log.i("Bang", " IsNotchSwitchOpen BRAND = " + BRAND);
        if(IsHuawei()) { // 华为
            ret = IsNotchSwitchOpen_huawei(context);
        } else if("OPPO".contains(BRAND)) { // OPPO
        } else if("VIVO".contains(BRAND)) { // VIVO
        } else if("XIAOMI".contains(BRAND)) { // 小米
            ret = IsNotchSwitchOpen_xiaomi(context);
        }
        return ret;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void SetNotFullScreenWindowLayoutInDisplayCutout(Window window) {
        // Does nothing for a null window or below API 19.
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return;
        WindowManager.LayoutParams layoutParams = window.getAttributes();
            /*
             * 其中FLAG_NOTCH_SUPPORT用于标记应用可以顶入刘海区显示
             */
        try {
            // Wraps the window's current LayoutParams in Huawei's LayoutParamsEx and clears the
            // notch flag through it. On non-Huawei builds the class lookup fails and only an error
            // is logged.
            Class<?> layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor con=layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
            Object layoutParamsExObj=con.newInstance(layoutParams);
            Method method=layoutParamsExCls.getMethod("clearHwFlags",int.class);
            method.invoke(layoutParamsExObj,FLAG_NOTCH_SUPPORT);
        } catch (ClassNotFoundException e) {
            Log.e("test", "hw clear notch screen flag api error");
        } catch (NoSuchMethodException e) {
            Log.e("test", "hw clear notch screen flag api error");
        } catch (IllegalAccessException e) {
            Log.e("test", "hw clear notch screen flag api error");
        } catch (InstantiationException e) {
            Log.e("test", "hw clear notch screen flag api error");
        } catch (InvocationTargetException e) {
            Log.e("test", "hw clear notch screen flag api error");
        } catch (Exception e) {
            Log.e("test", "other Exception");
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void SetFullScreenWindowLayoutInDisplayCutout(Window window){
        // Mirror of SetNotFullScreenWindowLayoutInDisplayCutout: same guards and same wrapper, but
        // calls addHwFlags to set the notch flag.
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return;
        WindowManager.LayoutParams layoutParams = window.getAttributes();
            /*
             * 其中FLAG_NOTCH_SUPPORT用于标记应用可以顶入刘海区显示
             */
        try {
            // Throws ClassNotFoundException on devices without the Huawei framework; that is
            // logged and the window is left unchanged.
            Class<?> layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor con=layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
            Object layoutParamsExObj=con.newInstance(layoutParams);
            Method method=layoutParamsExCls.getMethod("addHwFlags",int.class);
            method.invoke(layoutParamsExObj,FLAG_NOTCH_SUPPORT);
        } catch (ClassNotFoundException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (NoSuchMethodException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (IllegalAccessException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (InstantiationException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (InvocationTargetException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (Exception e) {
            Log.e("test", "other Exception");
        }
    }

    public static boolean SetAndroidPNothInJavaThread(Activity activity, int  mode) {
        // Applies the cutout mode on the calling thread, so it must run on the thread that owns
        // the window's views; SetAndroidPNotch posts the same work instead. Below API 28 it does
        // nothing and still returns true. It returns false only when the reflective update throws.
        boolean ret = true;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            Log.i("Bang", " SDK_INT 《= 27 ");
        } else {
            try {
                // Requests a fullscreen layout first, so content can extend under the status bar
                // area where a cutout sits.
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                // layoutInDisplayCutoutMode exists only from API 28. Writing it by reflection
                // avoids a compile-time reference to the field, and the mode value is written
                // unchecked.
                Field field = lp.getClass().getDeclaredField("layoutInDisplayCutoutMode");
                field.set(lp, mode);
                // Edits to the attributes object take effect only after they are passed back
                // through setAttributes.
                activity.getWindow().setAttributes(lp);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("Bang", " Exception e " + e.getMessage());
                ret = false;
            }
        }
        return ret;
    }

    public static boolean SetAndroidPNotch(final Window window , Handler mainThreadHandler, final int  flag){
        // Returns true as soon as the runnable is posted, before it runs. Errors inside the
        // runnable are only logged, so true does not mean the mode was applied. Returns false
        // below API 28 or for a null window or handler.
        boolean ret = false;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            Log.i("Bang", " SDK_INT <= 27 ");
        } else {
            if (window == null) {
                Log.i("Bang", " window == null");
            } else {
                if (mainThreadHandler == null) {
                    Log.i("Bang", " mainThreadHandler == null");
                } else {
                    try {
                        // window and flag are final so the anonymous Runnable can capture them for
                        // the main thread.
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
                                    WindowManager.LayoutParams lp = window.getAttributes();
                                    Field field = lp.getClass().getDeclaredField("layoutInDisplayCutoutMode");
                                    field.set(lp, flag);
                                    window.setAttributes(lp);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.i("Bang", " Exception e " + e.getMessage());
                                }
                            }
                        });
                        ret = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i("Bang", " Exception e " + e.getMessage());
                    }
                }
            }
        }
        return ret;
    }




    public static int Build_VERSION_SDK_INT(){
        return Build.VERSION.SDK_INT;
    }

    @TargetApi(Build.VERSION_CODES.P)
    public static boolean HasDisplayCutout(Window window, String strMethodName)
    {
        // True only on API 28 and later when the decor view's root insets report a DisplayCutout
        // object; every other path returns false.
        boolean result = false;

        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1)
        {
            Log.i("Bang", "GetAndroidPNotchTop SDK_INT <= 27 ");
        }
        else
        if(window == null)
        {
            Log.i("Bang", " window == null");
        }
        else{
            final View decorView = window.getDecorView();
            if(decorView != null)
            {
                try{
                    // getRootWindowInsets returns null for a view not yet attached. getClass then
                    // throws, and the catch reports false, so this gives a useful answer only
                    // after the window is attached.
                    final android.view.WindowInsets windowInsets = decorView.getRootWindowInsets();
                    final Method getDisplayCutoutMethod = windowInsets.getClass().getMethod("getDisplayCutout");
                    if(getDisplayCutoutMethod != null)
                    {
                        // Throws if DisplayCutout is absent, and the catch turns that into false.
                        Class.forName("android.view.DisplayCutout");
                        final Object displayCutoutObj = getDisplayCutoutMethod.invoke(windowInsets);
                        if(displayCutoutObj != null)
                        {
                            result = true;
                        }
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    Log.i("Bang", " Exception e " + e.getMessage());
                }
            }
        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.P)
    public static int ReflectGetNotchValue(Window window, String strMethodName)
    {
        // Return codes: 0 below API 28 or when no cutout or decor view is found; 1 for a null
        // window; 2 when any reflective step throws. Otherwise it returns the int from the named
        // DisplayCutout getter.
        int result = 0;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            Log.i("Bang", "GetAndroidPNotchTop SDK_INT 《= 27 ");
        } else {
            if(window == null)
            {
                Log.i("Bang", " window == null");
                return 1;
            }
            else
            {
                final View decorView = window.getDecorView();
                try {
                    if(decorView != null){
                        // Null insets on an unattached view surface as an exception here, so the
                        // method returns 2.
                        final android.view.WindowInsets windowInsets = decorView.getRootWindowInsets();
                        final Method getDisplayCutoutMethod = windowInsets.getClass().getMethod("getDisplayCutout");
                        if(getDisplayCutoutMethod != null){
                            final Class<?> displayCutoutClass = Class.forName("android.view.DisplayCutout");
                            final Object displayCutoutObj = getDisplayCutoutMethod.invoke(windowInsets);
                            Log.i("Bang", "displayCutoutObj:" + displayCutoutObj);
                            if(displayCutoutObj != null){
                                // strMethodName must name a public no-argument DisplayCutout
                                // method that returns int. A wrong name throws
                                // NoSuchMethodException and the method returns 2.
                                final Method insetGetterMethod = displayCutoutClass.getMethod(strMethodName);
                                if(insetGetterMethod != null){
                                    // Example: when the cutout reports a safe top inset of 80,
                                    // GetAndroidPNotchTop returns 80.
                                    result = (int) insetGetterMethod.invoke(displayCutoutObj);
                                }
                                else
                                {
                                    Log.i("Bang", " insetGetterMethod == null");
                                }
                            }
                            else
                            {
                                Log.i("Bang", " displayCutoutObj == null");
                            }
                        }
                        else
                        {
                            Log.i("Bang", " getDisplayCutoutMethod == null");
                        }
                    }
                    else
                    {
                        Log.i("Bang", " decorView == null");
                    }

                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    Log.i("Bang", " Exception e " + e.getMessage());
                    result = 2;
                }
            }
        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static int GetAndroidPNotchTop(Window window)
    {
        // Safe inset from the top edge in pixels, returned with ReflectGetNotchValue's status
        // codes.
        return ReflectGetNotchValue(window,"getSafeInsetTop");
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static int GetAndroidPNotchBottom(Window window)
    {
        // Bottom safe inset, with the same status codes as the top variant.
        return ReflectGetNotchValue(window,"getSafeInsetBottom");
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static int GetAndroidPNotchLeft(Window window)
    {
        // Left safe inset, with the same status codes.
        return ReflectGetNotchValue(window,"getSafeInsetLeft");
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static int GetAndroidPNotchRight(Window window)
    {
        // Right safe inset, with the same status codes.
        return ReflectGetNotchValue(window,"getSafeInsetRight");
    }
}

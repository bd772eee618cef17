/*
 * Decides whether an overlay-window permission must be requested on devices that report a MIUI
 * version property, and reads or pushes system UI visibility flags between the game activity's
 * decor view and a UnityPlayer view inside it. The permission check runs three steps in order: a
 * shell getprop for the ROM name, a second getprop for the numeric version code, and then a
 * reflective AppOpsManager.checkOp call. The visibility helpers start from
 * SRCommon.getGameActivity(), so that activity must already exist and have a window. Each helper
 * then recurses depth-first through ViewGroup children looking for a UnityPlayer instance.
 */
package com.rallaria.pandora.srp.util;

import android.app.Activity;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FloatPanelUtil {

    private static final String TAG = "PSR FloatPanelUtil";

    /**
     * 小米手机是否需要申请悬浮窗权限
     * @param context
     * @return  true——MIUI 6及以上且没有悬浮窗权限，false——其他情况
     */
    public static boolean isNeedPermissionPhone(Context context) {

        // Starts as granted, so devices without the property, or with a version code below 6
        // (including the 0 returned when the code can't be read), report that no request is
        // needed.
        boolean bIsHasPermission =  true;
        if (isMIUIRom()){
            if (getMIUIVersionCode() >= 6){
                // 24 即 OP_SYSTEM_ALERT_WINDOW
                bIsHasPermission = getAppOps(context, 24);
                LogUtil.i(TAG, "小米手机是否有OP_SYSTEM_ALERT_WINDOW悬浮窗权限"  +bIsHasPermission);

            }

        }
        // Inverted, so true means the op check failed or returned a mode other than 0.
        return !bIsHasPermission;
    }

    /**
     * 是否为flyme系统
     */
    private static boolean isFlyme() {
        // Exact, case-sensitive match on Build.MANUFACTURER.
        return Build.MANUFACTURER.equals("Meizu");
    }

    /**
     * 是否为miui系统
     */
    private static boolean isMIUIRom() {
        String property = null;
        BufferedReader input = null;
        Process p = null;
        try {
            // Runs getprop as a child process and reads only its first output line; a non-empty
            // value means the property exists.
            p = Runtime.getRuntime().exec("getprop ro.miui.ui.version.name");
            input = new BufferedReader(new InputStreamReader(p.getInputStream(), "utf-8"), 1024);
            property = input.readLine();
            input.close();
        } catch (IOException ex) {
            LogUtil.e(TAG, "Unable to read sysprop ro.miui.ui.version.name", ex);
            // The finally block still runs after this return, closing the reader and destroying
            // the process.
            return false;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, "Exception while closing InputStream", e);
                }
            }
            if (p != null) {
                p.destroy();
            }
        }
        // readLine gives null when getprop prints nothing; isEmpty treats null and "" alike, so
        // both mean false.
        return !TextUtils.isEmpty(property);
    }

    /**
     * 获取miui的版本号code
     */
    private static int getMIUIVersionCode(){
        String property = null;
        int machineCode = 0;
        BufferedReader input = null;
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("getprop ro.miui.ui.version.code");
            input = new BufferedReader(new InputStreamReader(p.getInputStream(), "utf-8"), 1024);
            property = input.readLine();
            input.close();
            // Throws NumberFormatException on a null or non-numeric line, which the catch below
            // turns into a result of 0.
            machineCode = Integer.valueOf(property);

        } catch (IOException ex) {
            LogUtil.e(TAG, "Unable to read sysprop ro.miui.ui.version.code", ex);
        } catch (NumberFormatException ex) {
            LogUtil.e(TAG, "Unable to parse sysprop ro.miui.ui.version.code", ex);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, "Exception while closing InputStream", e);
                }
            }
            if (p != null) {
                p.destroy();
            }
        }
        // 0 after any failure, which falls below the >= 6 threshold in isNeedPermissionPhone.
        return machineCode;
    }

    /**
     * 获取 op_sys_alert_window
     */
    private static boolean getAppOps(Context context, int checkOp) {
        // Below KITKAT the method skips the check and returns false, so on such a MIUI 6+ device
        // isNeedPermissionPhone returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Object manager = context.getSystemService(Context.APP_OPS_SERVICE);
            Class cls = manager.getClass(); //AppOpsManager
            try {
                Class[] args = new Class[3];
                args[0] = int.class;
                args[1] = int.class;
                args[2] = String.class;
                // getDeclaredMethod only finds checkOp(int, int, String) if it is declared on the
                // runtime class itself; a lookup or invoke error is printed and the method returns
                // false.
                Method lMethod = cls.getDeclaredMethod("checkOp", args);

                // Outside an incoming binder call, Binder.getCallingUid returns this process's own
                // uid, so the op is checked for this app's package.
                int ret = (Integer) lMethod.invoke(manager, checkOp, Binder.getCallingUid(), context.getApplicationContext().getPackageName());
                // 0 即 MODE_ALLOWED
                if (ret == 0) {
                    return true;
                } else {
                    return false;
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }
        // Also reached after any reflection exception, which the caller reads as "permission
        // missing".
        return false;
    }


    /**
     * 获取Unity的SystemUiVisibility
     */
    public static int getUnityPlayerSystemUiVisibility(){
        Activity activity = SRCommon.getGameActivity();
        ViewGroup decorView = (ViewGroup)activity.getWindow().getDecorView();
        // The decor view's own flags are the starting value; the recursive search replaces them
        // only with a value found on a UnityPlayer view.
        int systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        Log.i(TAG, "systemUiVisibility:"+systemUiVisibility);
        systemUiVisibility = getUnityPlayerSystemUiVisibility(decorView, systemUiVisibility);
        return systemUiVisibility;
    }
    /**
     * 获取Unity的SystemUiVisibility，递归方式
     */
    public static int getUnityPlayerSystemUiVisibility(View view, int systemUiVisibility){
        // At each level the first UnityPlayer child ends the loop, and a null or non-ViewGroup
        // view returns the incoming value unchanged.
        if(view != null && view instanceof ViewGroup){
            ViewGroup vg = (ViewGroup)view;
            for(int i = 0; i < vg.getChildCount(); i++){
                View child = vg.getChildAt(i);
                try {
                    // The class is looked up by name, so the build needs no Unity dependency; if
                    // the class is absent, the catch ends the scan and the current value is
                    // returned.
                    if(Class.forName("com.unity3d.player.UnityPlayer").isInstance(child)){
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                            int temp = child.getWindowSystemUiVisibility();
                            // On JELLY_BEAN and later, the window-wide flags win when they are
                            // non-zero and differ from the incoming value. For example, if both
                            // are 0, the code falls through and takes the view's own flags
                            // instead.
                            if(temp != View.SYSTEM_UI_FLAG_VISIBLE && temp != systemUiVisibility){
                                systemUiVisibility = temp;
                                break;
                            }
                        }
                        systemUiVisibility = child.getSystemUiVisibility();
                        break;
                    }


                }catch (Exception e){
                    LogUtil.i(TAG, "getUnityPlayerSystemUiVisibility Exception:"+ e.getMessage());
                    break;
                }
                // A non-Unity child's subtree result is accepted only when it is non-zero and
                // changed, and that stops the scan of later siblings. An unchanged result lets the
                // loop try the next child.
                int temp = getUnityPlayerSystemUiVisibility(child, systemUiVisibility);
                if(temp != View.SYSTEM_UI_FLAG_VISIBLE && temp != systemUiVisibility){
                    systemUiVisibility = temp;
                    break;
                }
            }
        }
        return systemUiVisibility;
    }

    /**
     * 设置Unity的SystemUiVisibility
     */
    public static void setUnityPlayerSystemUiVisibility(int uiVisibility){
        Activity activity = SRCommon.getGameActivity();
        ViewGroup decorView = (ViewGroup)activity.getWindow().getDecorView();
        // The decor view gets the flags first, and then the first UnityPlayer found below it gets
        // the same value.
        activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
        setUnityPlayerSystemUiVisibility(decorView, uiVisibility);

    }


    /**
     * Sets the flags on the first UnityPlayer child at each level and stops there. Unlike the
     * getter, a match inside one child's subtree does not stop the scan of later siblings.
     */
    public static void setUnityPlayerSystemUiVisibility(View view, int uiVisibility) {
        if(view != null && view instanceof ViewGroup)
        {
            ViewGroup vg = (ViewGroup)view;
            int count = vg.getChildCount();
            for(int i = 0; i < count; i++)
            {
                View child = vg.getChildAt(i);

                try {
                    if(Class.forName("com.unity3d.player.UnityPlayer").isInstance(child))
                    {
                        child.setSystemUiVisibility(uiVisibility);
                        break;
                    }

                }catch (Exception e){
                    e.printStackTrace();
                    // A failed class lookup ends the scan at this level.
                    break;
                }

                setUnityPlayerSystemUiVisibility(child, uiVisibility);

            }
        }
    }


}

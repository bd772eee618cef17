/*
 * Holds process-wide state: the game activity stored by setGameActivity, which is also handed to
 * ComponentContext, and a main-thread Handler used by runOnMain. getContext and getPkgName read
 * that stored activity, so setGameActivity has to run before them. getTopActivityName chooses a
 * lookup by API level. Below Lollipop it reads the package of the top running task; from Lollipop
 * up it scans running processes for a foreground one whose hidden processState field reads 2 and
 * returns that process name.
 */
package com.rallaria.pandora.srp.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.lang.reflect.Field;
import java.util.List;

public class SRCommon {

    private static final String SGAME_GAME_TAG = "sylpsdk_conf_tmgp_sgame";

    /**
     * Bound to the main looper when the class initializes, so posted runnables always run on the
     * UI thread.
     */
    public static Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * 当前开发对接者所面向的游戏activity
     */
    private static Activity mActivity = null;

    /**
     * The activity is kept in a static field until it is replaced.
     */
    public static void setGameActivity(Activity activity) {
        mActivity = activity;
        ComponentContext.setContext(mActivity);
    }

    /**
     * Only logs when no activity is set, then dereferences it anyway, so calling before
     * setGameActivity throws NullPointerException.
     */
    public static Context getContext(){
        if(mActivity == null){
            LogUtil.i(TAG,"context is null");
        }
        return mActivity.getApplicationContext();
    }

    public static Activity getGameActivity() {
        return mActivity;
    }

    /*获取栈顶的Activity对象*/
    public static ComponentName getTopActivity(Context context) {
        // "activity" is the string value of Context.ACTIVITY_SERVICE.
        ActivityManager activityManager = ((ActivityManager) context.getSystemService("activity"));
        try {
            // Asks for one task only, the top one. Any exception is logged and the method returns
            // null.
            List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(1);
            if (taskList != null && taskList.size() > 0) {
                ActivityManager.RunningTaskInfo runningTaskInfo = taskList.get(0);
                if (runningTaskInfo != null) {
                    return runningTaskInfo.topActivity;
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /*android 5.0 以上获取栈顶上的Activity名*/
    public static String getTopActivityNameByNew(Context context) {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService("activity");
        Field field = null;
        try {
            // processState is read by reflection; if the field cannot be found, the whole lookup
            // returns null.
            field = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        } catch (Exception e) {
            return null;
        }

        List<ActivityManager.RunningAppProcessInfo> appList = mActivityManager.getRunningAppProcesses();

        if (null == appList || appList.isEmpty()) {
            return null;
        }

        ActivityManager.RunningAppProcessInfo currentInfo = null;
        for (ActivityManager.RunningAppProcessInfo app : appList) {

            // Only processes with foreground importance are candidates.
            if (null == app || app.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                continue;
            }

            Integer state;
            try {
                // A failed reflective read aborts the scan with null rather than skipping that
                // process.
                state = field.getInt(app);
            } catch (Exception e) {
                return null;
            }
            // process state 2: top of the foreground
            if (null != state && state == 2) {
                currentInfo = app;
                break;
            }
        }

        // Returns the process name, not an activity name, and null when no process matched.
        return null != currentInfo ? currentInfo.processName : null;
    }

    /*获取栈顶上的Activity名*/
    public static String getTopActivityName(Context context) {
        // The pre-Lollipop path yields "" when no top task is found, while the Lollipop path can
        // yield null, so callers see both.
        String strName = "";
        if(!isLOLLIPOPAboveVersion()){
            ComponentName componentName = getTopActivity(context);
            if(componentName != null){
                strName = componentName.getPackageName();
            }
        }else{
            strName = getTopActivityNameByNew(context);
        }
        return strName;
    }

    public static boolean isLOLLIPOPAboveVersion() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    public static void runOnMain(Runnable runnable) {
        if (runnable != null) {
            // Off the main thread the runnable is posted and runs later; on the main thread it
            // runs synchronously before this returns.
            if (Looper.getMainLooper() != Looper.myLooper()) {
                mHandler.post(runnable);
            } else {
                runnable.run();
            }
        }
    }

    /**
     * 获取调用该方法的包名
     *
     */
    public static String getPkgName() {
        // Returns "" when no activity is stored or the package lookup throws.
        String str = "";
        if (mActivity == null) {
            return str;
        }
        try {
            PackageManager packageManager = mActivity.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(mActivity.getPackageName(), 0);
            // Resolves the stored activity's own package through PackageManager, so the result
            // matches getPackageName.
            str = packageInfo.packageName;
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }
        return str;
    }

    private static String TAG = "PSR " + SRCommon.class.getSimpleName();
}

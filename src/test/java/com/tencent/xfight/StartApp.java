package com.tencent.xfight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.gcloud.gpm.portal.GPMAgent;
import com.tencent.wedo.NativeBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start under Robolectric (README): Robolectric creates the Application that the
 * manifest names, this launches the manifest's launcher activity, follows the activities it
 * starts, makes the engine's first calls into the bridge, then prints the screen and the log.
 * Not part of the test run (no Test suffix); run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("== application: " + app.getClass().getName());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(app, launcher.activityInfo.name);
        Activity activity = null;
        while (launch != null && launch.getComponent() != null) {
            System.out.println("== starting " + launch.getComponent().getClassName());
            activity = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
            launch = shadowOf(activity).getNextStartedActivity();
        }
        // the engine's first calls, as the game makes them once its scene is up
        NativeBridge.initBridge("{\"GameObjectName\":\"AndroidBridge\"}");
        NativeBridge.GetNotchInfo(1);
        NativeBridge.GetStatusBarPixelHeight(2);
        // performance monitoring (gpm): started by the engine with the game's GCloud app id
        GPMAgent gpm = GPMAgent.getInstance();
        System.out.println("== GPM initContext: " + gpm.initContext(activity, "1234567890", "official", false));
        GPMAgent.startUpFinish();
        gpm.markLevelLoad("Lobby");
        System.out.println("== GPM device class: " + gpm.checkDCLSByQcc("DeviceLevel", "Qualcomm", "Adreno (TM) 650"));
        ShadowLooper.idleMainLooper();
        System.out.println("== screen of " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " hidden") + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

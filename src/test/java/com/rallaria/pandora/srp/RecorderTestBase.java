package com.rallaria.pandora.srp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.view.View;

import com.rallaria.pandora.srp.media.record.ScreenRecordService;
import com.tencent.wedo.WeDoActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the game as Android does (WeDoActivity starts the plug-in through the GCloud lifecycle),
 * registers Unity as the engine does (setScreenRecordListener(-1)) and reads back what Unity
 * received as SRMessageReceiver.onRecordResult messages.
 */
public abstract class RecorderTestBase {
    private static final String PREFIX = "UnitySendMessage SRMessageReceiver.onRecordResult: ";
    WeDoActivity activity;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(WeDoActivity.class).setup().get();
        // the host as Android gives it: the system's capture dialog, and the recorder service bound
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(captureDialog());
        ScreenRecordService service = Robolectric.buildService(ScreenRecordService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, ScreenRecordService.class), service.onBind(null));
        ScreenRecordAssistant.setScreenRecordListener(-1);
        ShadowLog.clear();
    }

    @After
    public void closePanels() {
        ScreenRecordAssistant.closeRecorderDialog();
        idle();
    }

    ComponentName captureDialog() {
        return ((MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                .createScreenCaptureIntent().getComponent();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The results Unity received so far, as {eventID, errorCode, extraInfo}. */
    static List<JSONObject> results() throws Exception {
        idle();
        List<JSONObject> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(PREFIX)) {
                out.add(new JSONObject(item.msg.substring(PREFIX.length())));
            }
        }
        return out;
    }

    static JSONObject last() throws Exception {
        List<JSONObject> all = results();
        return all.get(all.size() - 1);
    }

    static void assertResult(int eventID, int errorCode, String extraInfo, JSONObject result) throws Exception {
        assertEquals(eventID, result.getInt("eventID"));
        assertEquals(errorCode, result.getInt("errorCode"));
        assertEquals(extraInfo, result.getString("extraInfo"));
    }

    /** The capture request the recorder made on the game activity, or null. */
    ShadowActivity.IntentForResult captureRequest() {
        ShadowActivity.IntentForResult request;
        while ((request = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (request.requestCode == 111) {
                return request;
            }
        }
        return null;
    }

    /** Answers a permission request the way Android does, through the activity's dispatch. */
    void answer(ShadowActivity.PermissionsRequest request, int result) {
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, data));
    }

    /** Finds a view by id name in the windows the plug-in added over the game. */
    View findInWindows(String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            View found = root.findViewById(id);
            if (found != null && found.isShown()) {
                return found;
            }
        }
        return null;
    }
}

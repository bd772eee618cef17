/*
 * Helpers shared by the msdk tests: they start the game activity from a clean plug-in state, fake
 * installed apps, and collect what the SDK sends to the game. Results are not captured directly.
 * They are scraped from Robolectric's ShadowLog entries under the Unity tag that start with
 * RESULT, and the rest of each entry is parsed as JSON. nextStarted and result idle the main
 * looper and poll every 5 ms for up to 10 s, throwing AssertionError when time runs out, so work
 * posted to the looper or done on other threads can finish. Tests call startGame first, because it
 * resets the plug-in statics and empties the started-activity queue.
 */
package com.tencent.gcloud.msdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.wedo.WeDoActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The game as the sign-in SDK's tests start it, and what reaches the game and the log. */
class MSDKTestSupport {
    /**
     * The text after this prefix is a JSON object holding seqID, observerID and the ret object.
     */
    private static final String RESULT = "UnitySendMessage MSDK.OnMSDKRet: ";

    /** Starts the main activity (which starts the core) with the plug-ins' static state of earlier tests cleared. */
    static ActivityController<WeDoActivity> startGame() {
        // These statics outlive a single test, so a queued WeChat or QQ message or cached plugin
        // data from an earlier test could otherwise reach this one.
        WeChatAgentActivity.mWXApi = null;
        WeChatAgentActivity.mWeChatMessagesQueue.clear();
        WeChatAgentActivity.pluginDataCache = "";
        QQLifeCycleObserver.mQQMessageQueue.clear();
        MSDKPlatform.setActivityCur(null);
        ActivityController<WeDoActivity> game = Robolectric.buildActivity(WeDoActivity.class).setup();
        // Starting the game may start other activities; draining them means nextStarted only
        // returns what the test itself triggers.
        drainStarted();
        return game;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void install(String packageName, int versionCode) {
        // A minimal package entry: the name and version code, plus an ApplicationInfo with the
        // same package name so the shadow package manager has an application record for it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    static void drainStarted() {
        // The empty loop body just pops each pending intent until getNextStartedActivity returns
        // null.
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // earlier intents are not this test's
        }
    }

    /** The next activity started, waiting for work that a plug-in does off the UI thread. */
    static Intent nextStarted() {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            // Running the main looper's posted tasks before each check lets a request posted from
            // another thread show up.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            pause();
        }
        throw new AssertionError("no activity started");
    }

    /** The results that reached the game so far. */
    static List<JSONObject> results() {
        List<JSONObject> results = new ArrayList<>();
        // getLogsForTag returns every message logged so far, so each call rescans all results from
        // the start of the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(RESULT)) {
                try {
                    results.add(new JSONObject(item.msg.substring(RESULT.length())));
                } catch (JSONException e) {
                    // A malformed payload fails the test and shows the raw log message.
                    throw new AssertionError(item.msg, e);
                }
            }
        }
        return results;
    }

    /** The result for the call seqID (its "ret", with "observerID" added), waiting for it. */
    static JSONObject result(String seqID) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            for (JSONObject result : results()) {
                // The first logged result with this seqID wins; its ret object is changed in place
                // to add observerID, so tests read both from one object.
                if (result.optString("seqID").equals(seqID)) {
                    JSONObject ret = result.optJSONObject("ret");
                    try {
                        return ret.put("observerID", result.getInt("observerID"));
                    } catch (JSONException e) {
                        throw new AssertionError(e);
                    }
                }
            }
            pause();
        }
        // The failure message lists every result seen, to show what did arrive instead.
        throw new AssertionError("no result for " + seqID + " in " + results());
    }

    /** The last result for the observer. */
    static JSONObject lastResult(int observerID) {
        // Idles only once and does not wait, so it sees only what has already been posted.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject last = null;
        for (JSONObject result : results()) {
            // Later matches overwrite earlier ones, so the newest result wins; with no match it
            // returns null, which WeChatCallbackTest relies on.
            if (result.optInt("observerID") == observerID) {
                last = result.optJSONObject("ret");
            }
        }
        return last;
    }

    static String log(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Messages are joined with newlines so tests can search the whole log with contains.
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    private static void pause() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the interruption is not lost.
            Thread.currentThread().interrupt();
        }
    }
}

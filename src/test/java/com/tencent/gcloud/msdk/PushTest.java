/*
 * Exercises the XG push channel through MSDKCore. Registration, account and tag calls are answered
 * through result(seqID). Local notifications are checked in the XG log. Pushed messages are faked
 * by broadcasting XGPushBaseReceiver.ACTION to the app. Push events carry no caller seqID, so they
 * are read with lastResult for observer 502.
 */
package com.tencent.gcloud.msdk;

import static com.tencent.gcloud.msdk.MSDKTestSupport.app;
import static com.tencent.gcloud.msdk.MSDKTestSupport.lastResult;
import static com.tencent.gcloud.msdk.MSDKTestSupport.log;
import static com.tencent.gcloud.msdk.MSDKTestSupport.result;
import static com.tencent.gcloud.msdk.MSDKTestSupport.results;
import static com.tencent.gcloud.msdk.MSDKTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.gcloud.msdk.api.push.MSDKLocalNotification;
import com.tencent.gcloud.msdk.core.MSDKCore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static void push(String operation, String content, String custom) {
        // The broadcast is limited to the app's own package; the operation extra selects which
        // event the receiver reports, and the title is always "T".
        app().sendBroadcast(new Intent(XGPushBaseReceiver.ACTION).setPackage(app().getPackageName())
                .putExtra("operation", operation).putExtra("title", "T").putExtra("content", content)
                .putExtra("custom", custom));
    }

    @Test
    public void registeringWithAnAccountAnswersOnceWithTheToken() throws Exception {
        startGame();
        String seqID = MSDKCore.registerPush("XG", "user42");
        JSONObject ret = result(seqID);
        assertEquals(501, ret.getInt("observerID"));
        assertEquals(511, ret.getInt("methodNameID"));
        assertEquals(0, ret.getInt("retCode"));
        String token = new JSONObject(ret.getString("extraJson")).getString("xgTpnsToken");
        assertFalse(token.isEmpty());
        // The log line shows that the account was actually bound in the push library.
        assertTrue(log("XG").contains("bind account user42"));
        int answers = 0;
        // Counting every result with this seqID proves registration answered exactly once, not
        // once per step.
        for (JSONObject result : results()) {
            answers += result.getString("seqID").equals(seqID) ? 1 : 0;
        }
        assertEquals(1, answers);

        JSONObject account = result(MSDKCore.setAccount("XG", "user43"));
        assertEquals(520, account.getInt("methodNameID"));
        // setAccount reports the same token that registration returned.
        assertEquals(token, new JSONObject(account.getString("extraJson")).getString("xgTpnsToken"));
        assertEquals(512, result(MSDKCore.unregisterPush("XG")).getInt("methodNameID"));
    }

    @Test
    public void deletingTheAccountOfAFailedRegistrationAnswersItselfAndBindsNothing() throws Exception {
        startGame();
        // The account-less registration is awaited before the access ID changes, so its answer
        // cannot mix with the failing one.
        result(MSDKCore.registerPush("XG", ""));
        // With access ID 0 the next registration fails with 9999, which is the setup this test
        // needs.
        XGPushConfig.setAccessId(app(), 0);
        assertEquals(9999, result(MSDKCore.registerPush("XG", "user42")).getInt("retCode"));
        // deleteAccount still answers with its own method ID 521, and the log shows the failed
        // account was never bound.
        JSONObject ret = result(MSDKCore.deleteAccount("XG", "user42"));
        assertEquals(521, ret.getInt("methodNameID"));
        assertFalse(log("XG").contains("bind account user42"));
    }

    @Test
    public void tagResultsComeBackThroughTheReceiver() throws Exception {
        startGame();
        JSONObject set = result(MSDKCore.setTag("XG", "vip"));
        assertEquals(513, set.getInt("methodNameID"));
        assertEquals(0, set.getInt("retCode"));
        // The tag is echoed back as thirdMsg.
        assertEquals("vip", set.getString("thirdMsg"));

        // An empty tag fails with retCode 9999 and thirdCode -1.
        JSONObject failed = result(MSDKCore.deleteTag("XG", ""));
        assertEquals(514, failed.getInt("methodNameID"));
        assertEquals(9999, failed.getInt("retCode"));
        assertEquals(-1, failed.getInt("thirdCode"));
    }

    @Test
    public void pushBeforeTheGameHasStartedIsNotInitialized() throws Exception {
        startGame();
        // After initialize(null), tag calls answer retCode 17 under the tag's own method ID.
        MSDKCore.initialize(null);
        JSONObject ret = result(MSDKCore.setTag("XG", "vip"));
        assertEquals(513, ret.getInt("methodNameID"));
        assertEquals(17, ret.getInt("retCode"));
    }

    @Test
    public void localNotificationGetsItsDefaultActionAndIsCleared() {
        startGame();
        MSDKLocalNotification notification = new MSDKLocalNotification();
        // No action type is set; the log is expected to show the default action_type=1.
        notification.type = 1;
        notification.title = "T";
        notification.content = "C";
        notification.date = "20250101";
        notification.hour = "09";
        notification.min = "30";
        MSDKCore.addLocalNotification("XG", notification);
        assertTrue(log("XG"), log("XG").contains("title=T, content=C, date=20250101, hour=09, min=30"));
        assertTrue(log("XG").contains("action_type=1,"));
        MSDKCore.clearLocalNotifications("XG");
        // Clearing reports how many local notifications it removed: here 1, the one just added.
        assertTrue(log("XG").contains("local notifications cleared: 1"));
    }

    @Test
    public void pushedMessagesReachTheGameAndAClickClearsTheNotificationCenter() throws Exception {
        startGame();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted beforehand lets the test tell "shown", which leaves it in place,
        // from "clicked", which clears everything.
        manager.notify(1, new Notification());
        push("text", "hello", "{\"k\":1}");
        // lastResult idles the looper once, which delivers the broadcast to the receiver first.
        JSONObject text = lastResult(502);
        assertEquals(517, text.getInt("methodNameID"));
        assertEquals("{\"k\":1}", text.getString("notification"));
        // For a text message the custom JSON lands in notification, the content in extraJson, and
        // type is -1.
        assertEquals(-1, text.getInt("type"));
        assertEquals("hello", new JSONObject(text.getString("extraJson")).getString("content"));

        push("shown", "hello", "");
        JSONObject shown = lastResult(502);
        assertEquals(518, shown.getInt("methodNameID"));
        // For a shown notification, notification holds the content and extraJson holds the title.
        assertEquals("hello", shown.getString("notification"));
        assertEquals("T", new JSONObject(shown.getString("extraJson")).getString("title"));
        assertEquals(1, shadowOf(manager).size());

        push("clicked", "hello", "{\"k\":2}");
        assertEquals(519, lastResult(502).getInt("methodNameID"));
        // The click cleared every notification, including the one posted at the start.
        assertEquals(0, shadowOf(manager).size());
    }
}

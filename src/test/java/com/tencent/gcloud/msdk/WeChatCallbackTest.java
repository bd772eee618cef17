/*
 * Covers what WXEntryActivity does when WeChat opens it with no login waiting: it passes the
 * intent on to the game activity, and the game reports a wake-up to observer 107. fromWeChat
 * reproduces both hops. It builds the callback activity, takes the intent that activity starts,
 * and delivers it to the running game with newIntent. A further case checks that a WeChat reply
 * marked for the game stick is not passed to an installed stick whose signature does not match.
 */
package com.tencent.gcloud.msdk;

import static com.tencent.gcloud.msdk.MSDKTestSupport.app;
import static com.tencent.gcloud.msdk.MSDKTestSupport.lastResult;
import static com.tencent.gcloud.msdk.MSDKTestSupport.nextStarted;
import static com.tencent.gcloud.msdk.MSDKTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.tencent.wedo.WeDoActivity;
import com.tencent.xfight.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WeChatCallbackTest {
    /** WeChat opens its callback activity with the intent; what that starts goes on to the running game. */
    private static Activity fromWeChat(ActivityController<WeDoActivity> game, Intent intent) {
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        // The callback starts the game activity, not the game directly, so the test takes that
        // intent and hands it to the running game.
        Intent back = nextStarted();
        assertEquals(WeDoActivity.class.getName(), back.getComponent().getClassName());
        game.newIntent(back);
        return entry;
    }

    @Test
    public void messageFromWeChatWakesTheGameWithTheUser() throws Exception {
        ActivityController<WeDoActivity> game = startGame();
        // Command type 4 is a request from WeChat carrying the open ID o9.
        Activity entry = fromWeChat(game, new Intent().putExtra("_wxapi_command_type", 4)
                .putExtra("_wxapi_basereq_openId", "o9"));
        assertTrue(entry.isFinishing());
        JSONObject ret = lastResult(107);
        assertEquals("WeChat", ret.getString("channel"));
        assertEquals(1, ret.getInt("channelID"));
        assertEquals("o9", ret.getString("channelOpenID"));
        JSONObject extra = new JSONObject(ret.getString("extraJson"));
        assertEquals("", extra.getString("game_data"));
        // params is a JSON string inside extraJson, so it is parsed again.
        assertEquals(0, new JSONObject(extra.getString("params")).getInt("THIRD_REQ_RESULT"));
    }

    @Test
    public void signInAnswerWithNoLoginWaitingWakesTheGameWithItsCode() throws Exception {
        ActivityController<WeDoActivity> game = startGame();
        // A sign-in reply that no login is waiting for becomes a wake-up carrying the code in
        // pluginData.
        fromWeChat(game, new Intent().putExtra("_wxapi_command_type", 1).putExtra("_wxapi_baseresp_code", "c7")
                .putExtra("_wxapi_baseresp_openId", "o7"));
        JSONObject ret = lastResult(107);
        assertEquals("{\"code\":\"c7\"}", ret.getString("pluginData"));
        assertEquals("o7", ret.getString("channelOpenID"));
        // The cached plugin data is emptied once the wake-up has been sent.
        assertEquals("", WeChatAgentActivity.pluginDataCache);
    }

    @Test
    public void miniProgramAnswerWakesTheGameWithItsData() throws Exception {
        ActivityController<WeDoActivity> game = startGame();
        // For command type 19, extMsg becomes game_data in the wake-up.
        fromWeChat(game, new Intent().putExtra("_wxapi_command_type", 19).putExtra("_wxapi_baseresp_extMsg", "g1"));
        assertEquals("g1", new JSONObject(lastResult(107).getString("extraJson")).getString("game_data"));
    }

    @Test
    public void intentNotFromWeChatReturnsToTheGameWithoutWakeUp() {
        ActivityController<WeDoActivity> game = startGame();
        // An intent without WeChat's reply extras is still passed to the game, but no wake-up
        // result is logged.
        fromWeChat(game, new Intent().putExtra("platform", "WeChat").putExtra("other", 1));
        assertNull(lastResult(107));
    }

    @Test
    public void gameStickWithAnotherSignatureIsNotHandedTheAnswer() {
        startGame();
        PackageInfo stick = new PackageInfo();
        stick.packageName = "com.tencent.gamestick";
        stick.applicationInfo = new ApplicationInfo();
        stick.applicationInfo.packageName = stick.packageName;
        // The stick is installed with a signature of its own.
        stick.signatures = new Signature[]{new Signature("0102030405")};
        shadowOf(app().getPackageManager()).installPackage(stick);

        Intent answer = new Intent().putExtra("_wxapi_command_type", 2).putExtra("_wxapi_baseresp_errCode", 0)
                .putExtra("_wxapi_baseresp_transaction", "gamestick_launch1");
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        // Every intent that was started is drained, and none of them may carry the game stick's
        // action.
        for (Intent started; (started = shadowOf(app()).getNextStartedActivity()) != null; ) {
            assertFalse(started.toString(), "com.tencent.gamestick.wxtransactionac".equals(started.getAction()));
        }
        assertTrue(entry.isFinishing());
        // The certMd5 log line shows the signature was checked before the reply was refused.
        assertTrue(MSDKTestSupport.log("MSDK").contains("certMd5 : "));
    }
}

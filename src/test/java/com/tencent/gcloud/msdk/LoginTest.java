/*
 * Drives the SDK core's login, QR-code login and logout the way the game would, then checks what
 * reaches the game. Each test first calls startGame to clear plug-in statics, then calls MSDKCore.
 * It either reads the outgoing request or fakes the platform's answer. WeChat requests are
 * application-level intents read through nextStarted, and its answers arrive by building
 * WXEntryActivity with reply extras. QQ requests are for-result intents on the game activity, and
 * its answers are fed back through receiveResult. The seqID that each MSDKCore call returns is
 * what result() waits for in the Unity log. The stored login from MSDKLogin.getLoginRet is shared
 * state that later calls read and logout clears.
 */
package com.tencent.gcloud.msdk;

import static com.tencent.gcloud.msdk.MSDKTestSupport.install;
import static com.tencent.gcloud.msdk.MSDKTestSupport.nextStarted;
import static com.tencent.gcloud.msdk.MSDKTestSupport.result;
import static com.tencent.gcloud.msdk.MSDKTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.tencent.gcloud.msdk.api.login.MSDKLogin;
import com.tencent.gcloud.msdk.core.MSDKCore;
import com.tencent.wedo.WeDoActivity;
import com.tencent.xfight.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void weChatLoginAsksWeChatWithDefaultScopesAndHandsOnItsCode() throws Exception {
        startGame();
        // Registers the WeChat package with version code 1 in the shadow package manager; without
        // it the call fails at once, as the next test shows with retCode 15.
        install("com.tencent.mm", 1);
        // Empty permissions make the plug-in send the default scope list asserted below; the
        // returned seqID is what ties the later answer back to this call.
        String seqID = MSDKCore.login("WeChat", "", "", "{}");
        // nextStarted idles the main looper and polls for up to 10 s, because the plug-in may
        // build and send the request off the UI thread.
        Intent request = nextStarted();
        assertEquals("com.tencent.mm", request.getPackage());
        assertEquals("snsapi_userinfo,snsapi_friend,snsapi_message", request.getStringExtra("_wxapi_req_scope"));
        assertEquals("WeChatLogin", request.getStringExtra("_wxapi_req_state"));

        // Command type 1 with errCode 0 is the sign-in reply shape; it carries the code c1 and the
        // open ID o1.
        Intent answer = new Intent().putExtra("_wxapi_command_type", 1).putExtra("_wxapi_baseresp_errCode", 0)
                .putExtra("_wxapi_baseresp_code", "c1").putExtra("_wxapi_baseresp_openId", "o1");
        // WeChat delivers its reply by opening the callback activity, so building and setting it
        // up with the reply intent plays WeChat's part.
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        JSONObject ret = result(seqID);
        assertEquals(109, ret.getInt("observerID"));
        assertEquals(MSDKCore.LOGIN, ret.getInt("methodNameID"));
        assertEquals("WeChat", ret.getString("channel"));
        assertEquals(1, ret.getInt("channelID"));
        // Only the code goes into pluginData; the open ID surfaces in the stored login result
        // instead.
        assertEquals("{\"code\":\"c1\"}", ret.getString("pluginData"));
        assertEquals("o1", MSDKLogin.getLoginRet().openID);
        assertTrue(entry.isFinishing());
    }

    @Test
    public void weChatLoginWithoutWeChatAndItsCancelAreErrors() throws Exception {
        startGame();
        // WeChat is not installed yet here, so the call is answered straight away with retCode 15
        // and no request is sent.
        JSONObject ret = result(MSDKCore.login("WeChat", "", "", ""));
        assertEquals(101, ret.getInt("observerID"));
        assertEquals(15, ret.getInt("retCode"));

        install("com.tencent.mm", 1);
        String seqID = MSDKCore.login("WeChat", "snsapi_base", "", "");
        // A scope passed by the caller goes first, and the defaults are appended after it.
        assertEquals("snsapi_base,snsapi_userinfo,snsapi_friend,snsapi_message", nextStarted().getStringExtra("_wxapi_req_scope"));
        // errCode -2 is the cancel reply, which the test expects to come back as retCode 2.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("_wxapi_command_type", 1)
                .putExtra("_wxapi_baseresp_errCode", -2)).setup();
        ret = result(seqID);
        assertEquals(101, ret.getInt("observerID"));
        assertEquals(2, ret.getInt("retCode"));
    }

    @Test
    public void weChatQrLoginReachesTheQrService() throws Exception {
        startGame();
        // No WeChat is installed, so the QR path answers with retCode 7 under the QR method ID
        // rather than LOGIN.
        JSONObject ret = result(MSDKCore.qrCodeLogin("WeChat", "", ""));
        assertEquals(101, ret.getInt("observerID"));
        assertEquals(MSDKCore.QR_CODE_LOGIN, ret.getInt("methodNameID"));
        assertEquals(7, ret.getInt("retCode"));
    }

    @Test
    public void qqLoginOpensQqLoginPageAndHandsOnItsTokens() throws Exception {
        WeDoActivity game = startGame().get();
        // The landscape orientation makes the login page get restore_landscape "true", which is
        // asserted below.
        game.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); // as the manifest asks
        String seqID = MSDKCore.login("QQ", "", "", "");
        // QQ opens its page with startActivityForResult on the game activity, so the activity's
        // for-result queue is read, not the application's started list.
        ShadowActivity.IntentForResult page = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(11101, page.requestCode);
        assertEquals("get_simple_userinfo", page.intent.getStringExtra("scope"));
        assertEquals("false", page.intent.getStringExtra("qrcode"));
        assertEquals("true", page.intent.getStringExtra("restore_landscape"));

        Intent answer = new Intent().putExtra("key_response",
                "{\"openid\":\"q1\",\"access_token\":\"t1\",\"pay_token\":\"p1\",\"expires_in\":\"7776000\"}");
        // receiveResult routes the reply into the game's onActivityResult, as if the QQ page had
        // returned it.
        shadowOf(game).receiveResult(page.intent, Activity.RESULT_OK, answer);
        JSONObject ret = result(seqID);
        assertEquals(109, ret.getInt("observerID"));
        assertEquals("QQ", ret.getString("channel"));
        assertEquals(2, ret.getInt("channelID"));
        // pluginData is itself a JSON string holding the tokens, so it is parsed a second time.
        JSONObject tokens = new JSONObject(ret.getString("pluginData"));
        assertEquals("q1", tokens.getString("openid"));
        assertEquals("t1", tokens.getString("access_token"));
        assertEquals("p1", tokens.getString("pay_token"));
    }

    @Test
    public void qqAnswerWithoutPayTokenIsAnError() throws Exception {
        WeDoActivity game = startGame().get();
        String seqID = MSDKCore.login("QQ", "get_user_info", "", "");
        ShadowActivity.IntentForResult page = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("get_user_info", page.intent.getStringExtra("scope"));
        // The reply has no pay_token, and the test expects that alone to turn it into retCode 9999
        // with thirdCode 11.
        shadowOf(game).receiveResult(page.intent, Activity.RESULT_OK,
                new Intent().putExtra("key_response", "{\"openid\":\"q1\",\"access_token\":\"t1\",\"expires_in\":\"1\"}"));
        JSONObject ret = result(seqID);
        assertEquals(101, ret.getInt("observerID"));
        assertEquals(9999, ret.getInt("retCode"));
        assertEquals(11, ret.getInt("thirdCode"));
    }

    @Test
    public void qqQrLoginAsksForTheQrPageUntilANormalLogin() throws Exception {
        WeDoActivity game = startGame().get();
        String seqID = MSDKCore.qrCodeLogin("QQ", "", "");
        ShadowActivity.IntentForResult page = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("true", page.intent.getStringExtra("qrcode"));
        // QR login marks the game's own intent with KEY_FORCE_QR_LOGIN; the mark stays until a
        // normal QQ login removes it, as checked at the end.
        assertTrue(game.getIntent().getBooleanExtra("KEY_FORCE_QR_LOGIN", false));
        // A cancelled page with no data is answered with retCode 2.
        shadowOf(game).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        JSONObject ret = result(seqID);
        assertEquals(101, ret.getInt("observerID"));
        assertEquals(2, ret.getInt("retCode"));

        MSDKCore.login("QQ", "", "", "");
        assertFalse(game.getIntent().hasExtra("KEY_FORCE_QR_LOGIN"));
    }

    @Test
    public void logoutEndsTheLoginOfEachChannel() throws Exception {
        startGame();
        install("com.tencent.mm", 1);
        MSDKCore.login("WeChat", "", "", "");
        // The reply has no errCode extra, yet it still completes the login, as the stored channel
        // shows.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("_wxapi_command_type", 1)
                .putExtra("_wxapi_baseresp_code", "c1")).setup();
        assertEquals("WeChat", MSDKLogin.getLoginRet().channel);
        // Each channel's logout answers retCode 0, including QQ, which was never logged in here.
        for (String channel : new String[]{"WeChat", "QQ"}) {
            JSONObject ret = result(MSDKCore.logout(channel));
            assertEquals(108, ret.getInt("observerID"));
            assertEquals(117, ret.getInt("methodNameID"));
            assertEquals(0, ret.getInt("retCode"));
        }
        assertNull(MSDKLogin.getLoginRet());
    }

    @Test
    public void qqCallsBeforeTheGameHasStartedAreAnswered() throws Exception {
        startGame();
        // After initialize(null), QQ login is refused with retCode 17 and thirdCode 13 without
        // opening a page, while logout still answers 0.
        MSDKCore.initialize(null);
        JSONObject login = result(MSDKCore.login("QQ", "", "", ""));
        assertEquals(17, login.getInt("retCode"));
        assertEquals(13, login.getInt("thirdCode"));
        JSONObject logout = result(MSDKCore.logout("QQ"));
        assertEquals(108, logout.getInt("observerID"));
        assertEquals(0, logout.getInt("retCode"));
    }

    @Test
    public void weChatTokenRefreshFollowsTheConfig() {
        startGame();
        // The value comes from the configuration loaded when the game starts.
        assertTrue(MSDKCore.isTokenAutoRefreshEnabled("WeChat"));
    }
}

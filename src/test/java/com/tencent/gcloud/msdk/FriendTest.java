/*
 * Exercises WeChat friend and share calls through MSDKCore. MSDKTestSupport sets up the harness:
 * install fakes the WeChat package at a given version code, nextStarted captures the Intent the
 * SDK launches, and result fetches the callback JSON for a seqID. answer plays WeChat's reply by
 * building the entry activity with response extras, and its transaction must equal the request's
 * for the reply to reach the right call. Results are checked by observerID, methodNameID, retCode
 * and thirdCode. One test serves an image from a local HttpServer to follow a download through the
 * FileProvider and its deletion after the answer.
 */
package com.tencent.gcloud.msdk;

import static com.tencent.gcloud.msdk.MSDKTestSupport.app;
import static com.tencent.gcloud.msdk.MSDKTestSupport.install;
import static com.tencent.gcloud.msdk.MSDKTestSupport.nextStarted;
import static com.tencent.gcloud.msdk.MSDKTestSupport.result;
import static com.tencent.gcloud.msdk.MSDKTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.tencent.gcloud.msdk.core.MSDKCore;
import com.tencent.gcloud.msdk.friend.WeChatFriend;
import com.tencent.xfight.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class FriendTest {
    /**
     * Fixed title "t" and desc "d". In these tests type picks the kind of share: 10001 gives a
     * webpage, 10002 an image, 10006 a mini-program card, 10007 a mini-program launch, 10009 a
     * business view and 10010 a game-line page.
     */
    private static MSDKFriendReqInfo req(int type, String link, String mediaPath, String extraJson) {
        MSDKFriendReqInfo req = new MSDKFriendReqInfo();
        req.type = type;
        req.title = "t";
        req.desc = "d";
        req.link = link;
        req.mediaPath = mediaPath;
        req.extraJson = extraJson;
        return req;
    }

    /**
     * A blank 64x48 RGB image encoded by ImageIO, giving real PNG bytes to serve over HTTP or
     * write to disk.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static void answer(int type, int errCode, String transaction) {
        // The extras mirror the fields WeChat's response carries: command type 2 for share
        // replies, an error code, and the transaction copied from the request.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("_wxapi_command_type", type)
                .putExtra("_wxapi_baseresp_errCode", errCode).putExtra("_wxapi_baseresp_transaction", transaction)).setup();
    }

    @Test
    public void linkShareGoesToWeChatTimelineAndItsAnswerToTheGame() throws Exception {
        startGame();
        install("com.tencent.mm", 1);
        // share returns the seqID under which its callback is later looked up.
        String seqID = MSDKCore.share("WeChat", req(10001, "https://example.com/p", "", ""));
        Intent request = nextStarted();
        assertEquals(2, request.getIntExtra("_wxapi_command_type", 0));
        // Scene "1" on share; sendMessage below sends scene "0".
        assertEquals("1", request.getStringExtra("_wxapi_req_scene"));
        assertEquals("t", request.getStringExtra("_wxapi_req_message_title"));
        assertEquals("WXWebpageObject", request.getStringExtra("_wxapi_req_message_mediaObject"));
        assertEquals("https://example.com/p", request.getStringExtra("_wxapi_req_message_mediaObject_webpageUrl"));

        // A WeChat error code of -2 comes back to the game as retCode 2, with the raw -2 kept in
        // thirdCode.
        answer(2, -2, request.getStringExtra("_wxapi_req_transaction"));
        JSONObject ret = result(seqID);
        assertEquals(201, ret.getInt("observerID"));
        assertEquals(211, ret.getInt("methodNameID"));
        assertEquals(2, ret.getInt("retCode"));
        assertEquals(-2, ret.getInt("thirdCode"));
    }

    @Test
    public void sharesThatCannotGoAreAnswered() throws Exception {
        startGame();
        // Before WeChat is installed a text share is answered with 15.
        assertEquals(15, result(MSDKCore.share("WeChat", req(10000, "", "", ""))).getInt("retCode"));
        install("com.tencent.mm", 1);
        // A mini-program card through share gets 7, the same code the calls in the not-supported
        // test return.
        JSONObject ret = result(MSDKCore.share("WeChat", req(10006, "https://x", "pages/index", "")));
        assertEquals(211, ret.getInt("methodNameID"));
        assertEquals(7, ret.getInt("retCode"));
        MSDKFriendReqInfo noText = req(10000, "", "", "");
        noText.desc = "";
        // A text share with an empty desc gets 11.
        assertEquals(11, result(MSDKCore.share("WeChat", noText)).getInt("retCode"));
    }

    @Test
    public void miniProgramCardAndLaunchNeedTheMiniProgramId() throws Exception {
        startGame();
        install("com.tencent.mm", 1);
        // weapp_id and mini_program_type from extraJson become the card's userName and
        // miniprogramType, the latter as the string "2".
        MSDKCore.sendMessage("WeChat", req(10006, "https://x", "pages/index", "{\"weapp_id\":\"gh_abc\",\"mini_program_type\":2}"));
        Intent card = nextStarted();
        assertEquals("0", card.getStringExtra("_wxapi_req_scene"));
        assertEquals("WXMiniProgramObject", card.getStringExtra("_wxapi_req_message_mediaObject"));
        assertEquals("gh_abc", card.getStringExtra("_wxapi_req_message_mediaObject_userName"));
        assertEquals("pages/index", card.getStringExtra("_wxapi_req_message_mediaObject_path"));
        assertEquals("2", card.getStringExtra("_wxapi_req_message_mediaObject_miniprogramType"));

        MSDKCore.sendMessage("WeChat", req(10007, "", "pages/game", "{\"weapp_id\":\"gh_abc\"}"));
        Intent launch = nextStarted();
        // A type 10007 request goes out as command type 19 with the mini-program id and path at
        // the top level.
        assertEquals(19, launch.getIntExtra("_wxapi_command_type", 0));
        assertEquals("gh_abc", launch.getStringExtra("_wxapi_req_userName"));
        assertEquals("pages/game", launch.getStringExtra("_wxapi_req_path"));

        // Without weapp_id the send fails with 11 in both codes; sendMessage reports methodNameID
        // 212, where share reports 211.
        JSONObject ret = result(MSDKCore.sendMessage("WeChat", req(10006, "https://x", "pages/index", "{}")));
        assertEquals(212, ret.getInt("methodNameID"));
        assertEquals(11, ret.getInt("retCode"));
        assertEquals(11, ret.getInt("thirdCode"));
    }

    @Test
    public void businessViewNeedsANewEnoughWeChatAndItsType() throws Exception {
        startGame();
        // At version code 620954111 the business view is refused with 16, and one version code
        // higher it goes out.
        install("com.tencent.mm", 620954111);
        assertEquals(16, result(MSDKCore.sendMessage("WeChat", req(10009, "", "", "{\"business_type\":\"b1\"}"))).getInt("retCode"));
        install("com.tencent.mm", 620954112);
        MSDKCore.sendMessage("WeChat", req(10009, "", "", "{\"business_type\":\"b1\",\"query\":\"q=1\"}"));
        Intent view = nextStarted();
        assertEquals("b1", view.getStringExtra("_wxapi_req_businessType"));
        assertEquals("q=1", view.getStringExtra("_wxapi_req_query"));
        // The business view also needs business_type; query alone gives 11.
        assertEquals(11, result(MSDKCore.sendMessage("WeChat", req(10009, "", "", "{\"query\":\"q=1\"}"))).getInt("retCode"));
    }

    @Test
    public void friendCallsThatWeChatDoesNotServeAnswerNotSupported() throws Exception {
        startGame();
        JSONObject add = result(MSDKCore.addFriend("WeChat", req(10000, "", "", "")));
        assertEquals(214, add.getInt("methodNameID"));
        assertEquals(7, add.getInt("retCode"));
        JSONObject gameCenter = result(MSDKCore.sendToGameCenter("WeChat", req(10000, "", "", "")));
        assertEquals(215, gameCenter.getInt("methodNameID"));
        assertEquals(7, gameCenter.getInt("retCode"));
        // queryFriends answers on observer 202, the other friend calls on 201.
        JSONObject query = result(MSDKCore.queryFriends("WeChat", 1, 20, true, "", ""));
        assertEquals(202, query.getInt("observerID"));
        assertEquals(213, query.getInt("methodNameID"));
        assertEquals(7, query.getInt("retCode"));

        WeChatFriend friend = new WeChatFriend("s1");
        MSDKFriendReqInfo toFriend = req(10001, "https://x", "", "{\"game_data\":\"g\"}");
        toFriend.user = "o2";
        // With a target user set and method 212 an openid conversion is needed. Setting
        // isFriendInGame to false turns it off, and method 211 never needs it here.
        assertTrue(friend.needOpenid2Uid(212, toFriend, "s1"));
        toFriend.extraJson = "{\"isFriendInGame\":false}";
        assertFalse(friend.needOpenid2Uid(212, toFriend, "s1"));
        assertFalse(friend.needOpenid2Uid(211, toFriend, "s1"));
    }

    @Test
    public void downloadedImageIsSharedThroughTheFileProviderAndDeletedAfterTheAnswer() throws Exception {
        final byte[] image = png();
        // Port 0 lets the system pick a free port, which is read back below to build the image
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.png", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(image);
            }
        });
        server.start();
        try {
            startGame();
            install("com.tencent.mm", 654314752);
            MSDKFriendReqInfo share = req(10002, "", "", "");
            share.imagePath = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.png";
            String seqID = MSDKCore.share("WeChat", share);
            Intent request = nextStarted();
            assertEquals("WXImageObject", request.getStringExtra("_wxapi_req_message_mediaObject"));
            Uri uri = Uri.parse(request.getStringExtra("_wxapi_req_message_mediaObject_imagePath"));
            // The image goes to WeChat as a FileProvider Uri, and its last segment names the
            // downloaded copy under the external files dir's wxShareData.
            assertEquals("com.tencent.xfight.wechat.fileprovider", uri.getAuthority());
            File saved = new File(new File(app().getExternalFilesDir(null), "wxShareData"), uri.getLastPathSegment());
            assertTrue(saved.isFile());

            answer(2, 0, request.getStringExtra("_wxapi_req_transaction"));
            assertEquals(0, result(seqID).getInt("retCode"));
            // A successful answer deletes the downloaded copy.
            assertFalse(saved.exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void gameLineShareOpensItsPageWithTheAppIdAndGameData() throws Exception {
        startGame();
        install("com.tencent.mm", 1);
        // A local file is used, so the game-line share needs no download.
        File picture = new File(app().getFilesDir(), "line.png");
        Files.write(picture.toPath(), png());
        MSDKFriendReqInfo share = req(10010, "", "", "{\"gameextra\":\"abc\"}");
        share.imagePath = picture.getPath();
        MSDKCore.share("WeChat", share);
        Intent page = nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page URL carries the configured app id and the gameextra value from extraJson as
        // query parameters.
        assertEquals("https://game.weixin.qq.com/cgi-bin/h5/static/circle/share_img.html?appid=wx0000000000000000&gameextra=abc",
                page.getDataString());
        // The picture is also written as msdk/wxgameline.jpg in the internal files dir.
        assertTrue(new File(new File(app().getFilesDir(), "msdk"), "wxgameline.jpg").isFile());
    }
}

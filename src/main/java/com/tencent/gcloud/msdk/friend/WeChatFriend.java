/*
 * Bridges the plugin's friend interface to the WeChat OpenSDK: share and sendMessage check the
 * request type, pick a WeChat scene and pass to processFriendRequest, while addFriend,
 * queryFriends and sendToGameCenter only report that they are unsupported. processFriendRequest
 * checks that the API handle exists and WeChat is installed, registers a single pending response
 * handler, then loads the request's image and thumbnail bitmaps and continues on the UI thread in
 * handleWXMessage. handleWXMessage builds a media object for each request type and either calls
 * makeWXRequest, sends a specialised request directly, opens a web view, or reports an error. Two
 * pieces of state tie the steps together: the static shareDataToDelete map, filled when a request
 * goes out and drained when its response arrives, and stateSceneDataObject, set by the status
 * branch and consumed by the next makeWXRequest.
 */
package com.tencent.gcloud.msdk.friend;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Patterns;

import com.tencent.gcloud.msdk.WeChatAgentActivity;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendRet;
import com.tencent.gcloud.msdk.api.tools.MSDKTools;
import com.tencent.gcloud.msdk.api.webview.MSDKWebView;
import com.tencent.gcloud.msdk.core.MSDKInnerCallback;
import com.tencent.gcloud.msdk.core.friend.IFriend;
import com.tencent.gcloud.msdk.tools.FileUtils;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXChannelShareVideo;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXGameVideoFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXStateJumpUrlInfo;
import com.tencent.mm.opensdk.modelmsg.WXStateSceneDataObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request ends in exactly one plugin callback: either an error reported here, or the result
 * that the handler from setWeChatCallback reports when WeChat replies. The only exception is the
 * web-view branch of handleWXMessage, which issues no callback itself.
 */
public class WeChatFriend implements IFriend {

    /**
     * Size limit passed to IT.imageCompress for every thumbnail set on the outgoing message.
     */
    private final int MSDK_WECHAT_THUMB_MAX_SIZE = 64000;
    private final int MSDK_WECHAT_IMG_MAX_SIZE = 30000000;
    /**
     * Lowest value of getWXAppSupportAPI() at which the open-business-view request (type 10009) is
     * attempted; below it the request is refused with code 16.
     */
    private final int MSDK_WECHAT_OPEN_BUSINESS_VIEW_SDK_VERSION = 620954112;
    /**
     * getFileUri returns a FileProvider content URI only when getWXAppSupportAPI() is at least
     * this value and the device runs Android N or later; otherwise it returns a plain file path.
     */
    private final int MSDK_WECHAT_FILE_PROVIDER_SUPPORT_VERSION = 654314752;
    /**
     * These three keys are read from reqInfo.extraJson to fill the open-business-view request;
     * business_type is mandatory, while query and ext_info are optional.
     */
    private final String MSDK_WECHAT_BUSINESS_TYPE = "business_type";
    private final String MSDK_WECHAT_QUERY = "query";
    private final String MSDK_WECHAT_EXTINFO = "ext_info";
    /**
     * Fixed file name in the MSDK data directory, so each type 10010 share overwrites the image
     * saved by the previous one.
     */
    private final String MSDK_WX_GAMELINE_PIC = "wxgameline.jpg";
    /**
     * Base page opened in the web view for type 10010; appid and gameextra query parameters are
     * appended to it at runtime.
     */
    private final String MSDK_WX_GAMELINE_URL = "https://game.weixin.qq.com/cgi-bin/h5/static/circle/share_img.html";
    /**
     * Package that receives read permission on each content URI built by getFileUri, so the WeChat
     * app can open files that belong to this app.
     */
    private final String WECHAT_PACKAGE_NAME = "com.tencent.mm";
    /**
     * Appended to the host app's package name to form the FileProvider authority. If no provider
     * is declared with that authority, getUriForFile throws, and getFileUri falls back to the file
     * path.
     */
    private static final String MSDK_WECHAT_FILE_PROVIDER = ".wechat.fileprovider";

    /**
     * Folder passed to IT.saveBitmapToLocal when a downloaded or status bitmap must first be
     * written to disk before WeChat can read it.
     */
    private final String MSDK_FILE_PROVIDER_FOLDER_NAME = "wxShareData";

    /**
     * Static, so it is shared by every instance and by the static response handler. Entries are
     * added only for network-image requests and removed only in onResp, so an entry stays here if
     * WeChat never sends a response for its transaction.
     */
    private static Map<String, String> shareDataToDelete = new HashMap<>();    //用作分享数据结束以后删除 key:transaction  value:path
    /**
     * Copied from WeChatAgentActivity.mWXApi at construction. processFriendRequest treats null as
     * a configuration error, and every later use sits behind that check.
     */
    private IWXAPI mIWXApi = null;
    /**
     * One-shot handoff: the status branch (type 10013) fills this field just before calling
     * makeWXRequest, which attaches it to that request and clears it, so it never leaks into a
     * later request.
     */
    private WXStateSceneDataObject stateSceneDataObject;

    public WeChatFriend(String seqID) {

        // The field starts out null, so this block runs on every construction: it asks
        // WeChatAgentActivity to set up the WeChat environment for the current activity and then
        // copies its shared API handle.
        if (mIWXApi == null) {
            MSDKLog.d("[ " + seqID + " ] WeChat Friend initialize start ");
            WeChatAgentActivity.initialWXEnv(MSDKPlatform.getActivity());
            mIWXApi = WeChatAgentActivity.mWXApi;
        }
    }

    /**
     * Always answers false, so no method or type is routed to a backend for this channel; the
     * arguments are used only for logging.
     */
    @Override
    public boolean isBackendSupported(int methodID, int type, String seqID) {
        boolean isBackendSupport = false;
        MSDKLog.d("[ " + seqID + " ] methodID : " + methodID + ", type : " + type + ", isBackendSupport : " + isBackendSupport);
        return isBackendSupport;
    }

    /**
     * Only method 212 (the ID sendMessage passes on) with a named user and a type below 10007 can
     * return true. For example, methodID 212, user "u1", type 10000 and extraJson
     * {"isFriendInGame":false} returns false, while the same request without that key returns
     * true.
     */
    @Override
    public boolean needOpenid2Uid(int methodID, MSDKFriendReqInfo reqInfo, String seqID) {

        MSDKLog.d("[ " + seqID + " ] methodID : " + methodID + ", user : " + reqInfo.user + ", type : " + reqInfo.type);

        boolean isFriendInGame = false;

        if (methodID == 212 && !TextUtils.isEmpty(reqInfo.user) && reqInfo.type < 10007) {
            isFriendInGame = true;

            String extraStr = reqInfo.extraJson;
            // The cheap substring test skips JSON parsing when the key is absent. If the text
            // contains the key but fails to parse, or the value is not a boolean, the exception is
            // printed and the default of true stands.
            if (extraStr.contains("isFriendInGame")) {
                try {
                    JSONObject jsonObject = new JSONObject(extraStr);
                    isFriendInGame = jsonObject.getBoolean("isFriendInGame");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            MSDKLog.d("needOpenid2Uid isFriendInGame = " + isFriendInGame);
        }

        return isFriendInGame;
    }

    @Override
    public void share(MSDKFriendReqInfo reqInfo, String seqID, int observerID) {

        MSDKLog.d(" [ " + seqID + " ] share start");

        // These types are refused for share with method 211 and code 7 before any WeChat check.
        // Mini program (10006), app extend (10003), launch mini program (10007) and open business
        // view (10009) can still reach handleWXMessage through sendMessage.
        if (reqInfo.type == 10006
                || reqInfo.type == 10003
                || reqInfo.type == 10007
                || reqInfo.type == 10009
                || (reqInfo.type >= 20000 && reqInfo.type <= 20006)
        ) {
            // 不支持分享
            IT.onPluginRetCallback(
                    observerID,
                    new MSDKRet(
                            211,
                            7
                    ),
                    seqID
            );
        } else {
            // Scene 1 is the default for share. Because it is never 0, the later switch to scene 3
            // in handleWXMessage, which happens only when a user is named, cannot occur on the
            // share path.
            int wxScene = 1;

            // 发送微信的状态
            if (reqInfo.type == 10013) {
                wxScene = 4;
            }
            processFriendRequest(observerID, wxScene, reqInfo, seqID, 211);
        }
    }

    /**
     * Differs from share in its method ID (212), its default scene (0) and the types it refuses:
     * 20000 to 20006 and channel video (10011), which is therefore reachable only through share.
     */
    @Override
    public void sendMessage(MSDKFriendReqInfo reqInfo, String seqID, int observerID) {

        MSDKLog.d("sendMessage start");

        if ((reqInfo.type >= 20000 && reqInfo.type <= 20006)
                || reqInfo.type == 10011
        ) {
            // 不支持发送
            IT.onPluginRetCallback(
                    observerID,
                    new MSDKRet(
                            212,
                            7
                    ),
                    seqID
            );
        } else {
            // Scene 0 is the only value that handleWXMessage promotes to 3 when reqInfo.user is
            // set. A status request (10013) moves to scene 4 here instead and keeps it.
            int wxScene = 0;

            // 发送微信的状态
            if (reqInfo.type == 10013) {
                wxScene = 4;
            }
            processFriendRequest(observerID, wxScene, reqInfo, seqID, 212);
        }
    }

    /**
     * No WeChat call is made; the request is only logged and reported as unsupported with method
     * 214 and code 7.
     */
    @Override
    public void addFriend(MSDKFriendReqInfo reqInfo, String seqID, int observerID) {
        MSDKLog.d("[ " + seqID + " ] with args reqInfo = " + reqInfo.toString());
        IT.onPluginRetCallback(
                observerID,
                new MSDKRet(
                        214,
                        7
                ),
                seqID
        );
    }

    /**
     * Reports through the fixed observer 202 rather than an observer supplied by the caller, and
     * sets method 213 on the result. If building the result from an empty JSONObject throws, the
     * callback receives null.
     */
    @Override
    public void queryFriends(String subChannel, int page, int count, boolean isInGame, String seqID, String extra) {
        MSDKLog.d("[ " + seqID + " ] queryFriends is backend interface, it should not execute here");
        MSDKFriendRet msdkFriendRet = null;
        try {
            msdkFriendRet = new MSDKFriendRet(new JSONObject());
            msdkFriendRet.retCode = 7;
            msdkFriendRet.retMsg = IT.getRetMsg(msdkFriendRet.retCode);
            msdkFriendRet.methodNameID = 213;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        IT.onPluginRetCallback(
                202,
                msdkFriendRet,
                seqID
        );
    }

    /**
     * Always refused with method 215 and code 7; reqInfo is only logged.
     */
    @Override
    public void sendToGameCenter(MSDKFriendReqInfo reqInfo, String seqID, int observerID) {
        MSDKLog.d("[ " + seqID + " ] with args reqInfo = " + reqInfo.toString());
        IT.onPluginRetCallback(
                observerID,
                new MSDKRet(
                        215,
                        7
                ),
                seqID
        );
    }

    /**
     * Every registration goes under the same WECHAT_FRIEND_CALLBACK key, so a new request replaces
     * the handler of any earlier request still waiting, and only the most recent request's
     * observer receives a response. The handler captures observerID, seqID and methodID, which is
     * why they are final.
     */
    private static void setWeChatCallback(final int observerID, final String seqID, final int methodID) {
        MSDKLog.d(" [ " + seqID + " ] setWeChatCallback, observerID = " + observerID + " methodID = " + methodID);

        WeChatAgentActivity.mWeChatMessagesQueue.put(
                WeChatAgentActivity.WECHAT_FRIEND_CALLBACK,
                new IWXAPIEventHandler() {
                    // An incoming request from WeChat only clears the pending registration; the
                    // plugin observer is not called on this path.
                    @Override
                    public void onReq(BaseReq baseReq) {
                        // 删除正在等待的微信回调
                        WeChatAgentActivity.mWeChatMessagesQueue.delete(WeChatAgentActivity.WECHAT_FRIEND_CALLBACK);
                    }

                    @Override
                    public void onResp(BaseResp baseResp) {
                        // 忽略类型为 19 的回调
                        if (baseResp.getType() == 19) return;

                        // 删除正在等待的微信回调
                        WeChatAgentActivity.mWeChatMessagesQueue.delete(WeChatAgentActivity.WECHAT_FRIEND_CALLBACK);

                        MSDKLog.d("[ " + seqID + " ] onResp errCode : " + baseResp.errCode);

                        //删除微信分享数据
                        if (shareDataToDelete.size() != 0 && shareDataToDelete.containsKey(baseResp.transaction)) {
                            String shareData = shareDataToDelete.get(baseResp.transaction);
                            if (IT.isNonEmpty(shareData) && shareData.indexOf("content://") == 0) {
                                MSDKLog.d("[ " + seqID + " ] cache path exist and match content uri format, delete data");
                                Uri uri = Uri.parse(shareData);
                                MSDKPlatform.getActivity().getContentResolver().delete(uri, null, null);
                            }
                            shareDataToDelete.remove(baseResp.transaction);
                        }

                        // 组织返回
                        MSDKRet msdkRet;
                        // WeChat's error code is kept beside the plugin code. For example, ERR_OK
                        // becomes code 0, ERR_USER_CANCEL becomes 2, and any other value, such as
                        // an auth denial, becomes 9999 carrying the original errCode and errStr.
                        switch (baseResp.errCode) {
                            case BaseResp.ErrCode.ERR_OK:
                                msdkRet = new MSDKRet(methodID, 0, baseResp.errCode, baseResp.errStr);
                                break;
                            case BaseResp.ErrCode.ERR_USER_CANCEL:
                                msdkRet = new MSDKRet(methodID, 2, baseResp.errCode, baseResp.errStr);
                                break;
                            default:
                                msdkRet = new MSDKRet(methodID, 9999, baseResp.errCode, baseResp.errStr);
                                break;
                        }

                        IT.onPluginRetCallback(
                                observerID,
                                msdkRet,
                                seqID
                        );
                    }
                }
        );
    }

    /**
     * Common sender for every type that uses SendMessageToWX.Req. It builds the transaction ID,
     * records network images for later deletion, attaches the target user, the login openid and
     * any pending status data, sends the request, and always writes a report log.
     */
    private void makeWXRequest(final int observerID, final int wxScene, final String transaction, WXMediaMessage msg, final String seqID, final int methodID, String userOpenid) {
        MSDKLog.d(" [ " + seqID + " ] makeWXRequest start");

        SendMessageToWX.Req req = new SendMessageToWX.Req();

        long curTimeMills = System.currentTimeMillis();
        MSDKLog.d("[ " + seqID + " ] curTimeMills : " + curTimeMills + " ,transaction : " + transaction);
        req.message = msg;
        req.scene = wxScene;

        // Observer 201 gets the type label plus the current milliseconds: label "netImg" at 123456
        // ms gives "netImg123456", and an empty label gives just "123456". Any other observer gets
        // "webview123456".
        if (observerID == 201) {
            req.transaction = IT.isNonEmpty(transaction) ? (transaction + curTimeMills) : String.valueOf(curTimeMills);
        } else {
            req.transaction = "webview" + curTimeMills;
        }

        // 记录网络图片分享的，分享成功后删除
        if (transaction.equals("netImg")) {
            WXImageObject imageObject = (WXImageObject) msg.mediaObject;
            if (IT.isNonEmpty(imageObject.imagePath)) shareDataToDelete.put(req.transaction, imageObject.imagePath);
        }

        // 发送给指定好友
        if (wxScene == 3) {
            req.userOpenId = userOpenid;
        }

        // The openid of the WeChat login, when there is one, is attached so the request is tied to
        // the logged-in account.
        String openid = MSDKTools.getLoginChannelOpenID("WeChat");
        if (IT.isNonEmpty(openid)) {
            req.openId = openid;
            MSDKLog.d("[ " + seqID + " ] WeChatFriend, set WeChat req.openId : " + openid);
        }

        // Consuming and clearing the field here ensures that status data built by the 10013 branch
        // goes out with this request only.
        if (stateSceneDataObject != null) {
            req.sceneDataObject = stateSceneDataObject;
            stateSceneDataObject = null;
        }

        // send message to wechat
        if (mIWXApi.sendReq(req)) {
            MSDKLog.d("[ " + seqID + " ] wechat sendReq success");
            MSDKLog.d("[ " + seqID + " ] if wechat not pull up, please check signature and the package name");
        } else {
            IT.onPluginRetCallback(
                    observerID,
                    new MSDKRet(
                            methodID,
                            9999,
                            -1,
                            "please check signature and the package name"
                    ),
                    seqID
            );

            MSDKLog.e("[ " + seqID + " ] something wrong with wechat sendReq");
        }

        // 定义埋点
        JSONObject jsonObject = new JSONObject();
        // The report log runs whether sendReq succeeded or not; if building the JSON fails,
        // localLog stays null and is reported that way.
        String localLog = null;
        try {
            jsonObject.put("method", "sendReq");
            jsonObject.put("methodID", methodID);
            localLog = jsonObject.toString();
        } catch (JSONException e) {
            MSDKLog.e("json parse error, message : " + e.getMessage());
        }

        IT.reportLog("WeChatFriend", seqID, localLog);
    }

    /**
     * The response handler is registered before the bitmaps are loaded and before any sendReq, so
     * a reply from WeChat always finds a handler. Sending continues asynchronously in
     * handleWXMessage once IT.queryBitmap returns the loaded images.
     */
    private void processFriendRequest(
            final int observerID,
            final int wxScene,
            final MSDKFriendReqInfo reqInfo,
            final String seqID,
            final int methodID
    ) {
        MSDKLog.d("[ " + seqID + " ] processFriendRequest with args reqInfo = " + reqInfo.toString());

        // A null handle means the WeChat environment was not set up. It is reported as code 17
        // with third-party code 13, and nothing is registered or loaded.
        if (mIWXApi == null) {
            MSDKLog.e("make sure WECHAT_APP_ID have included in 'assets/MSDKConfig.ini'");
            IT.onPluginRetCallback(
                    observerID,
                    new MSDKRet(
                            methodID,
                            17,
                            13,
                            "make sure WECHAT_APP_ID have included in 'assets/MSDKConfig.ini'"
                    ),
                    seqID
            );
        } else if (!mIWXApi.isWXAppInstalled()) {
            // WeChat is not installed: reported as code 15, before any handler is registered.
            MSDKLog.e("[ " + seqID + " ] need to install wechat app");
            IT.onPluginRetCallback(
                    observerID,
                    new MSDKRet(
                            methodID,
                            15
                    ),
                    seqID
            );
        } else {
            // This catches only exceptions thrown while registering and starting the bitmap query;
            // failures inside handleWXMessage run later on the UI thread and are not caught here.
            try {
                // 初始化回调
                setWeChatCallback(observerID, seqID, methodID);

                // 创建微信的 WXMediaMessage
                final WXMediaMessage msg = new WXMediaMessage();
                // Title and description are set before the bitmaps load, so every media type in
                // handleWXMessage shares them.
                msg.title = reqInfo.title;
                msg.description = reqInfo.desc;

                // callback when get bitmap
                IT.queryBitmap(
                        new MSDKInnerCallback<HashMap<String, Bitmap>>(seqID) {
                            @Override
                            public void onNotify(final HashMap<String, Bitmap> result) {
                                // The bitmap result may arrive on another thread; building and
                                // sending the request are moved to the activity's UI thread.
                                MSDKPlatform.getActivityCur().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        handleWXMessage(observerID, wxScene, reqInfo, msg, result, seqID, methodID);
                                    }
                                });
                            }

                            // Errors from the bitmap query are forwarded to the observer with
                            // their method ID replaced, so the caller sees 211 or 212 instead of
                            // the query's own ID.
                            @Override
                            public void onResult(MSDKRet ret) {
                                ret.methodNameID = methodID;
                                IT.onPluginRetCallback(
                                        observerID,
                                        ret,
                                        seqID
                                );
                            }
                        },
                        reqInfo.imagePath,
                        reqInfo.thumbPath
                );
            } catch (Exception ex) {
                MSDKLog.d("[ " + seqID + " ] unknown exception : " + ex.getMessage());
                IT.onPluginRetCallback(
                        observerID,
                        new MSDKRet(
                                methodID,
                                -1,
                                -1,
                                ex.getMessage()
                        ),
                        seqID
                );
            }
        }
    }

    //封装成一个方法，加载图片成功以后才发送消息，而不要直接走到发送流程
    private void handleWXMessage(final int observerID, int wxScene, final MSDKFriendReqInfo reqInfo, final WXMediaMessage msg, final HashMap<String, Bitmap> result, final String seqID, final int methodID) {

        // Runs on the UI thread with the map of loaded bitmaps keyed by path. It reads the
        // optional extraJson fields, picks and compresses a thumbnail, may switch the scene to 3,
        // then builds the media object for reqInfo.type and sends it or reports why it cannot. At
        // the end it recycles the thumbnail it created.
        MSDKLog.d(" [ " + seqID + " ] handleWXMessage start");

        // Filled from extraJson's weapp_id; the mini program (10006) and launch mini program
        // (10007) branches refuse an empty value.
        String weappID = "";

        // Keys are copied one at a time, so a parse error midway keeps the fields set before it.
        // messageExt takes the game_data value, which the app-extend branch (10003) reuses as its
        // extInfo.
        if (IT.isNonEmpty(reqInfo.extraJson)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(reqInfo.extraJson);
                if (jsonObject.has("media_tag_name")) {
                    msg.mediaTagName = jsonObject.getString("media_tag_name");
                }

                if (jsonObject.has("message_action")) {
                    msg.messageAction = jsonObject.getString("message_action");
                }

                if (jsonObject.has("weapp_id")) {
                    weappID = jsonObject.getString("weapp_id");
                }

                msg.messageExt = IT.getJsonString(reqInfo.extraJson, "game_data");
            } catch (JSONException e) {
                MSDKLog.e("json parse error, message : " + e.getMessage());
            }
        }

        //图片压缩
        Bitmap thumb = null;
        // The thumbnail comes from the bitmap loaded for thumbPath when there is one, otherwise
        // from the imagePath bitmap, compressed to MSDK_WECHAT_THUMB_MAX_SIZE. It stays null when
        // neither loaded, which the music branch checks for on share.
        if (result.containsKey(reqInfo.thumbPath) && result.get(reqInfo.thumbPath) != null) {
            thumb = IT.imageCompress(result.get(reqInfo.thumbPath), MSDK_WECHAT_THUMB_MAX_SIZE);
            msg.setThumbImage(thumb);
        } else if (result.containsKey(reqInfo.imagePath) && result.get(reqInfo.imagePath) != null) {
            thumb = IT.imageCompress(result.get(reqInfo.imagePath), MSDK_WECHAT_THUMB_MAX_SIZE);
            msg.setThumbImage(thumb);
        } else {
            MSDKLog.d("WeChat 发送或者分享没有缩略图");
        }

        MSDKLog.d("[ " + seqID + " ] " + " wxScene : " + wxScene + ((result.size() > 0) ? (" , image found") : (" , image not found")));

        //发送给指定好友时,设置 wxScene = 3
        if (IT.isNonEmpty(reqInfo.user) && wxScene == 0) {
            wxScene = 3;
        }

        // Each case ends either in a send, whose result comes later through the registered
        // handler, or in an immediate error callback. The web-view case (10010) is the only one
        // that does neither.
        switch (reqInfo.type) {
            // Plain text is taken from desc, not title. An empty desc is refused with code 11 and
            // third-party code 1.
            case 10000:
                WXTextObject textObject = new WXTextObject();
                if (IT.isNonEmpty(reqInfo.desc)) {
                    textObject.text = reqInfo.desc;
                    msg.mediaObject = textObject;

                    makeWXRequest(observerID, wxScene, "text", msg, seqID, methodID, reqInfo.user);
                } else {
                    MSDKLog.e("[ " + seqID + " ] info.desc must not empty");
                    IT.onPluginRetCallback(
                            observerID,
                            new MSDKRet(
                                    methodID,
                                    11,
                                    1,
                                    "info.desc must not empty"
                            ),
                            seqID
                    );
                }
                break;
            // A web page needs a non-empty link; the thumbnail and title set earlier travel with
            // it.
            case 10001:
                if (IT.isNonEmpty(reqInfo.link)) {
                    WXWebpageObject webpageObject = new WXWebpageObject();
                    webpageObject.webpageUrl = reqInfo.link;
                    msg.mediaObject = webpageObject;

                    makeWXRequest(observerID, wxScene, "webPage", msg, seqID, methodID, reqInfo.user);
                } else {
                    MSDKLog.d("[ " + seqID + " ] not found link");
                    IT.onPluginRetCallback(
                            observerID,
                            new MSDKRet(
                                    methodID,
                                    11,
                                    1,
                                    "info.link must not be empty"
                            ),
                            seqID
                    );
                }
                break;
            // Three paths: a URL in imagePath, a local path, or an empty path. Only the URL path
            // creates a temporary file, which is why only it uses the "netImg" label that
            // schedules deletion.
            case 10002:

                WXImageObject imageObject = new WXImageObject();

                // network image
                if (Patterns.WEB_URL.matcher(reqInfo.imagePath).matches()) {
                    String cacheFileUrl = null;
                    MSDKLog.d("[ " + seqID + " ] network img, save its bitmap to local");
                    // The downloaded bitmap is written to the wxShareData folder and shared by URI
                    // or path. It is then recycled and removed from the map because only the saved
                    // file is needed after this.
                    if (result.containsKey(reqInfo.imagePath)) {
                        File f = IT.saveBitmapToLocal(MSDKPlatform.getActivity(), result.get(reqInfo.imagePath), MSDK_FILE_PROVIDER_FOLDER_NAME, "wxshare", 100);

                        cacheFileUrl = getFileUri(f, seqID);
                        imageObject.setImagePath(cacheFileUrl);

                        result.get(reqInfo.imagePath).recycle(); //释放掉网络下载的 bitmap
                        result.remove(reqInfo.imagePath);

                        msg.mediaObject = imageObject;

                        makeWXRequest(observerID, wxScene, "netImg", msg, seqID, methodID, reqInfo.user);
                    } else {
                        MSDKLog.d("[ " + seqID + " ] could not download the network image");

                        IT.onPluginRetCallback(
                                observerID,
                                new MSDKRet(
                                        methodID,
                                        11,
                                        "could not download the network image"
                                ),
                                seqID
                        );
                    }
                } else if (IT.isNonEmpty(reqInfo.imagePath)) {
                    // A local file is shared through getFileUri without copying. Any bitmap loaded
                    // for this path has served only as the thumbnail source, so it is released
                    // first.
                    MSDKLog.d("[ " + seqID + " ] local image, use its path directly");

                    //如果是本地图片，那可以先释放掉 result 中下载的网络图
                    if (result.containsKey(reqInfo.imagePath) && result.get(reqInfo.imagePath) != null) {
                        result.get(reqInfo.imagePath).recycle();
                        result.remove(reqInfo.imagePath);
                    }

                    File imageToShare = new File(reqInfo.imagePath);
                    // The existence check prevents sending an empty path, since getFileUri returns
                    // an empty string for a missing file.
                    if (imageToShare.exists()) {
                        String cacheFileUrl = getFileUri(imageToShare, seqID);

                        imageObject.setImagePath(cacheFileUrl);
                        msg.mediaObject = imageObject;

                        makeWXRequest(observerID, wxScene, "img", msg, seqID, methodID, reqInfo.user);
                    } else {
                        MSDKLog.d("[ " + seqID + " ] invalid imagePath");
                        IT.onPluginRetCallback(
                                observerID,
                                new MSDKRet(
                                        methodID,
                                        11,
                                        "invalid imagePath"
                                ),
                                seqID
                        );
                    }
                } else {
                    MSDKLog.d("[ " + seqID + " ] not found image from empty imagePath");
                    IT.onPluginRetCallback(
                            observerID,
                            new MSDKRet(
                                    methodID,
                                    11,
                                    "not found image from empty imagePath"
                            ),
                            seqID
                    );
                }
                break;

            // Reached only through sendMessage, because share refuses 10003. The extension data is
            // the game_data value read earlier from extraJson.
            case 10003:
                WXAppExtendObject appObject = new WXAppExtendObject();
                appObject.extInfo = msg.messageExt;
                msg.mediaObject = appObject;

                makeWXRequest(observerID, wxScene, "appExt", msg, seqID, methodID, reqInfo.user);
                break;

            // share (211) requires a thumbnail built from one of the loaded images; sendMessage
            // sends music with or without one.
            case 10004:
                if (methodID == 211 && thumb == null) {
                    MSDKLog.e("[ " + seqID + " ] make sure imagePath is not null while share");
                    IT.onPluginRetCallback(
                            observerID,
                            new MSDKRet(
                                    methodID,
                                    11,
                                    -1,
                                    "make sure imagePath is not null while share"
                            ),
                            seqID
                    );
                } else {
                    // link becomes the music page URL and mediaPath the music data URL; neither is
                    // checked here.
                    WXMusicObject musicObject = new WXMusicObject();
                    musicObject.musicUrl = reqInfo.link;

                    //must have one of MusicUrl or MusicDataUrl
                    musicObject.musicDataUrl = reqInfo.mediaPath;
                    msg.mediaObject = musicObject;

                    makeWXRequest(observerID, wxScene, "music", msg, seqID, methodID, reqInfo.user);
                }

                break;

            // filePath comes from getFileUri, so it is a content URI, a plain path, or an empty
            // string when the file is missing; the request is sent in each case.
            case 10005:
                WXGameVideoFileObject videoObject = new WXGameVideoFileObject();
                File videoFile = new File(reqInfo.mediaPath);
                videoObject.videoUrl = reqInfo.link;

                videoObject.filePath = getFileUri(videoFile, seqID);


                // videoUrl or filePath
                msg.mediaObject = videoObject;

                makeWXRequest(observerID, wxScene, "video", msg, seqID, methodID, reqInfo.user);

                break;

            // Reached only through sendMessage, since share refuses 10006. The object is fully
            // built before weapp_id is checked, and an empty ID is refused with codes 11 and 11.
            case 10006:
                WXMiniProgramObject miniProgramObject = new WXMiniProgramObject();

                // 兼容低版本的网页链接
                miniProgramObject.webpageUrl = reqInfo.link;
                // 小程序原始 id
                miniProgramObject.userName = weappID;
                // 小程序页面路径
                miniProgramObject.path = reqInfo.mediaPath;
                // extraJson支持其他可能需要的数据，如分享ticket
                if (IT.isNonEmpty(reqInfo.extraJson)) {
                    try {
                        JSONObject jsonObject = new JSONObject(reqInfo.extraJson);
                        if (jsonObject.has("with_share_ticket")) {
                            miniProgramObject.withShareTicket = jsonObject.getBoolean("with_share_ticket");
                        }
                        if (jsonObject.has("mini_program_type")) {
                            miniProgramObject.miniprogramType = jsonObject.getInt("mini_program_type");
                        }
                    } catch (JSONException e) {
                        MSDKLog.e("json parse error, message : " + e.getMessage());
                    }
                }

                msg.mediaObject = miniProgramObject;

                if (IT.isEmpty(weappID)) {
                    MSDKLog.e("[ " + seqID + " ] userName in extraJson must not empty");
                    IT.onPluginRetCallback(
                            observerID,
                            new MSDKRet(
                                    methodID,
                                    11,
                                    11,
                                    "userName in extraJson must not empty"
                            ),
                            seqID
                    );
                } else {
                    makeWXRequest(observerID, wxScene, "miniProgram", msg, seqID, methodID, reqInfo.user);
                }

                break;

            // Sent directly with sendReq instead of makeWXRequest, so this request gets no
            // transaction, target user, login openid or status data. It is reached only through
            // sendMessage.
            case 10007:
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                // 填小程序原始ID
                req.userName = weappID;
                // 拉起小程序页面的可带参路径，不填默认拉起小程序首页
                req.path = reqInfo.mediaPath;
                // An empty or malformed extraJson throws here and is only logged, leaving
                // miniprogramType at its default.
                try {
                    JSONObject jsonObject = new JSONObject(reqInfo.extraJson);
                    if (jsonObject.has("mini_program_type")) {
                        req.miniprogramType = jsonObject.getInt("mini_program_type");
                    }
                } catch (JSONException e) {
                    MSDKLog.e("json parse error, message : " + e.getMessage());
                }

                if (IT.isEmpty(weappID)) {
                    MSDKLog.e("[ " + seqID + " ] userName in extraJson must not empty");
                    IT.onPluginRetCallback(
                            observerID,
                            new MSDKRet(
                                    methodID,
                                    11,
                                    11,
                                    "userName in extraJson must not empty"
                            ),
                            seqID
                    );
                } else {
                    if (mIWXApi.sendReq(req)) {
                        MSDKLog.d("[ " + seqID + " ] wechat sendReq success");
                        MSDKLog.d("[ " + seqID + " ] if wechat not pull up, please check signature and the package name");
                    } else {
                        IT.onPluginRetCallback(
                                observerID,
                                new MSDKRet(
                                        methodID,
                                        9999,
                                        -1,
                                        "please check signature and the package name"
                                ),
                                seqID
                        );
                        MSDKLog.d("[ " + seqID + " ] something wrong with wechat sendReq");
                    }
                }
                break;

            // Reached only through sendMessage. The installed WeChat's supported API level must
            // meet MSDK_WECHAT_OPEN_BUSINESS_VIEW_SDK_VERSION; otherwise the request is refused
            // with code 16.
            case 10009:
                // 需要微信版本支持
                final int currentAppVersion = mIWXApi.getWXAppSupportAPI();
                if (currentAppVersion >= MSDK_WECHAT_OPEN_BUSINESS_VIEW_SDK_VERSION) {

                    WXOpenBusinessView.Req openBusinessViewReq = new WXOpenBusinessView.Req();

                    // 传递玩家登录时获取的openid
                    openBusinessViewReq.openId = MSDKTools.getLoginChannelOpenID("WeChat");

                    // A parse error is logged, and businessType then stays empty, so the check
                    // below refuses the request.
                    try {
                        JSONObject jsonObject = new JSONObject(reqInfo.extraJson);
                        if (jsonObject.has(MSDK_WECHAT_BUSINESS_TYPE)) {
                            openBusinessViewReq.businessType = jsonObject.getString(MSDK_WECHAT_BUSINESS_TYPE);
                        }
                        if (jsonObject.has(MSDK_WECHAT_QUERY)) {
                            openBusinessViewReq.query = jsonObject.getString(MSDK_WECHAT_QUERY);
                        }
                        if (jsonObject.has(MSDK_WECHAT_EXTINFO)) {
                            openBusinessViewReq.extInfo = jsonObject.getString(MSDK_WECHAT_EXTINFO);
                        }
                    } catch (JSONException e) {
                        MSDKLog.e("[ " + seqID + " ] json parse error, message : " + e.getMessage());
                    }

                    MSDKLog.d("[ " + seqID + " ] WXOpenBusinessView.Req businessType : " + openBusinessViewReq.businessType + ", query : " + openBusinessViewReq.query + ", extInfo : " + openBusinessViewReq.extInfo);

                    // business_type is the one mandatory field; query and ext_info may be absent.
                    if (IT.isEmpty(openBusinessViewReq.businessType)) {
                        MSDKLog.e("[ " + seqID + " ] business_type in extraJson must not empty");
                        IT.onPluginRetCallback(
                                observerID,
                                new MSDKRet(
                                        methodID,
                                        11,
                                        11,
                                        "business_type in extraJson must not empty"
                                ),
                                seqID
                        );
                    } else {
                        if (mIWXApi.sendReq(openBusinessViewReq)) {
                            MSDKLog.d("[ " + seqID + " ] wechat sendReq success");
                            MSDKLog.d("[ " + seqID + " ] if wechat not pull up, please check signature and the package name");
                        } else {
                            IT.onPluginRetCallback(
                                    observerID,
                                    new MSDKRet(
                                            methodID,
                                            9999,
                                            -1,
                                            "please check signature and the package name"
                                    ),
                                    seqID
                            );
                            MSDKLog.d("[ " + seqID + " ] something wrong with wechat sendReq");
                        }
                    }
                } else {
                    MSDKLog.e("[ " + seqID + " ] current wechat app version is not support open business view");
                    IT.onPluginRetCallback(
                            observerID,
                            new MSDKRet(
                                    methodID,
                                    16,
                                    16,
                                    "current wechat app version is not support open business view"
                            ),
                            seqID
                    );
                }

                break;

            // Only share (211) is accepted, because the image is posted through a web page rather
            // than sent to WeChat. On success this branch opens the web view and issues no plugin
            // callback.
            case 10010:
                if (methodID == 211) {
                    if (result.containsKey(reqInfo.imagePath)) {
                        // save bitmap to the MSDK file directory
                        try {
                            FileUtils fileUtils = new FileUtils();
                            File datafile = new File(fileUtils.filePathForMSDK(false));
                            File localFile = new File(datafile, MSDK_WX_GAMELINE_PIC);
                            FileOutputStream out = new FileOutputStream(localFile);
                            try {
                                result.get(reqInfo.imagePath).compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.flush();
                            } finally {
                                out.close();
                            }
                        } catch (Exception e) {
                            MSDKLog.e("[ " + seqID + " ] share wxgameline save image failed : " + e.getMessage());
                        }
                        // 打开WebView
                        String url = MSDK_WX_GAMELINE_URL;
                        String appid = IT.getConfig(WeChatAgentActivity.WECHAT_APP_ID, "");
                        if (!appid.isEmpty()) {
                            url += "?appid=" + appid;
                        }

                        // 获取extraJson字段
                        try {
                            // An empty extraJson is replaced with "{}" so it parses. The rewritten
                            // reqInfo.extraJson, with "from" added, is what the web view receives.
                            if (reqInfo.extraJson.isEmpty()) {
                                reqInfo.extraJson = "{}";
                            }
                            JSONObject jsonObject = new JSONObject(reqInfo.extraJson);
                            if (jsonObject.has("gameextra")) {
                                if (url.contains("?"))
                                    url += "&gameextra=";
                                else
                                    url += "?gameextra=";
                                url += jsonObject.getString("gameextra");
                            }
                            jsonObject.put("from", "ShareToWXGameLine");
                            reqInfo.extraJson = jsonObject.toString();
                            MSDKLog.d("[ " + seqID + " ] openUrl with extraJson : " + reqInfo.extraJson);
                        } catch (JSONException e) {
                            MSDKLog.e("[ " + seqID + " ] share to wxgameline get gameextra failed : " + e.getMessage());
                        }

                        MSDKWebView.openUrl(
                                url,
                                1,
                                false,
                                true,
                                reqInfo.extraJson,
                                false
                        );
                    } else {
                        MSDKLog.e("[ " + seqID + " ] share wxgameline : have no image data");
                        IT.onPluginRetCallback(
                                observerID,
                                new MSDKRet(
                                        methodID,
                                        11,
                                        11,
                                        "make sure the image path correct"
                                ),
                                seqID
                        );
                    }

                } else {
                    MSDKLog.e("[ " + seqID + " ] wxgameline picture can be shared but not sendmessage");
                    IT.onPluginRetCallback(
                            observerID,
                            new MSDKRet(
                                    methodID,
                                    7,
                                    7,
                                    "wxgameline picture can be shared but not sendmessage."
                            ),
                            seqID
                    );
                }
                break;
            // Reached only through share. The video must exist on disk; its path goes through
            // getFileUri and is sent directly with WXChannelShareVideo.Req.
            case 10011:
                MSDKLog.d("[ " + seqID + " ] WeChat channel share video path:"+reqInfo.mediaPath);
                if (IT.isNonEmpty(reqInfo.mediaPath)) {
                    File videoShareFile = new File(reqInfo.mediaPath);
                    if (videoShareFile.exists()) {
                        String cacheFileUrl = getFileUri(videoShareFile, seqID);
                        WXChannelShareVideo.Req channelShareVideoReq = new WXChannelShareVideo.Req();
                        channelShareVideoReq.videoPath = cacheFileUrl;
                        if (mIWXApi.sendReq(channelShareVideoReq)) {
                            MSDKLog.d("[ " + seqID + " ] wechat sendReq success");
                            MSDKLog.d("[ " + seqID + " ] if wechat not pull up, please check signature and the package name");
                        } else {
                            IT.onPluginRetCallback(
                                    observerID,
                                    new MSDKRet(
                                            methodID,
                                            9999,
                                            -1,
                                            "please check signature and the package name"
                                    ),
                                    seqID
                            );
                            MSDKLog.d("[ " + seqID + " ] something wrong with wechat sendReq");
                        }
                    } else {
                        MSDKLog.d("[ " + seqID + " ] invalid mediaPath");
                        IT.onPluginRetCallback(
                                observerID,
                                new MSDKRet(
                                        methodID,
                                        11,
                                        "invalid mediaPath"
                                ),
                                seqID
                        );
                        return;
                    }
                } else {
                    MSDKLog.e("[ " + seqID + " ] info.mediaPath must not empty");
                    IT.onPluginRetCallback(
                            observerID,
                            new MSDKRet(
                                    methodID,
                                    11,
                                    1,
                                    "info.mediaPath must not empty"
                            ),
                            seqID
                    );
                }
                break;
            // The image path starts from imagePath and is replaced by a freshly saved copy of the
            // loaded bitmap when one exists. stateId and token come from extraJson's stateId and
            // signature keys, and makeWXRequest attaches the status data once.
            case 10013:
                try {
                    String path = getFileUri(new File(reqInfo.imagePath), seqID);
                    if (result.containsKey(reqInfo.imagePath) && result.get(reqInfo.imagePath) != null) {
                        File f = IT.saveBitmapToLocal(MSDKPlatform.getActivity(), result.get(reqInfo.imagePath), MSDK_FILE_PROVIDER_FOLDER_NAME, "wxshare", 100);
                        if (f != null && f.exists()) {
                            path = getFileUri(f, seqID);
                        }
                    }

                    MSDKLog.d("WGSendToWXState image path:" + reqInfo.imagePath + " provider path:" + path);

                    WXImageObject stateImageObject = new WXImageObject();
                    stateImageObject.setImagePath(path);

                    msg.mediaObject = stateImageObject;

                    stateSceneDataObject = new WXStateSceneDataObject();
                    stateSceneDataObject.stateTitle = reqInfo.title;
                    stateSceneDataObject.stateId = IT.getJsonString(reqInfo.extraJson, "stateId");
                    stateSceneDataObject.token = IT.getJsonString(reqInfo.extraJson, "signature");
                    WXStateJumpUrlInfo stateJumpUrlInfo = new WXStateJumpUrlInfo();
                    stateJumpUrlInfo.jumpUrl = reqInfo.link;
                    stateSceneDataObject.stateJumpInfo = stateJumpUrlInfo;

                    makeWXRequest(observerID, wxScene, "msdk_status_image", msg, seqID, methodID, reqInfo.user);
                } catch (Exception e) {
                    MSDKLog.e(e.getMessage());
                    IT.onPluginRetCallback(
                            observerID,
                            new MSDKRet(
                                    methodID,
                                    11,
                                    e.getMessage(),
                                    0,
                                    ""
                            ),
                            seqID
                    );
                }
                break;

            // Types with no case here are reported as unsupported, code 7.
            default:
                IT.onPluginRetCallback(
                        observerID,
                        new MSDKRet(
                                methodID,
                                7
                        ),
                        seqID
                );
                break;
        }

        // Every branch above has used msg before this point, so the compressed thumbnail can be
        // released once the switch ends.
        if (thumb != null) {
            thumb.recycle();
        }
    }

    /**
     * 微信版本与系统版本都支持时返回 FileProvider 的 content uri，否则返回文件路径；
     * 文件为空或不存在时返回空字符串
     */
    private String getFileUri(File file, String seqID) {
        // For example, an existing file with both version checks met gives a content URI under the
        // app's package name plus MSDK_WECHAT_FILE_PROVIDER. The same file on Android M gives
        // file.getPath(), and a null or missing file gives an empty string.
        String path = "";
        if (null != file && file.exists()) {
            //判断版本号
            if (mIWXApi.getWXAppSupportAPI() >= MSDK_WECHAT_FILE_PROVIDER_SUPPORT_VERSION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                MSDKLog.d("[ " + seqID + " ] API version match, return Uri");
                // If the provider lookup or the permission grant throws, execution falls through
                // to the plain path below instead of failing the share.
                try {
                    String authority = MSDKPlatform.getActivity().getPackageName() + MSDK_WECHAT_FILE_PROVIDER;
                    Uri contentUri = FileProvider.getUriForFile(MSDKPlatform.getActivity(), authority, file);
                    // Read permission is granted to the WeChat package, so the receiving app can
                    // open the URI without this app sending it an Intent.
                    MSDKPlatform.getActivity().grantUriPermission(WECHAT_PACKAGE_NAME, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    return contentUri.toString();
                } catch (Exception e) {
                    MSDKLog.e(e.getMessage());
                }
            }
            MSDKLog.d("[ " + seqID + " ] API version not match, return file path");
            path = file.getPath();
        } else {
            MSDKLog.e("[ " + seqID + " ] file is null or not exist");
        }
        return path;
    }
}

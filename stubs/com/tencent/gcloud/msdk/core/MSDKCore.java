// Stand-in for the sign-in SDK's core (in the game a native library, reached from the engine
// through its Unity adapter): plain. The game calls the statics below. The core creates each
// plug-in by class name on first use (com.tencent.gcloud.msdk.<module>.<Channel><Module>, e.g.
// login.WeChatLogin, push.XGPush; a report plug-in is initialised then), passes the call on, and
// passes each plug-in result back to the game, as the Unity stand-in logs it:
// UnitySendMessage("MSDK", "OnMSDKRet", {"observerID", "seqID", "ret"}). There is no MSDK backend:
// a channel login (observer 109) becomes the current login with the channel's open id as the
// user's, a logout (108) ends it, and a friend call that would go to the backend answers 7.
package com.tencent.gcloud.msdk.core;

import android.app.Activity;
import android.util.Log;

import com.tencent.gcloud.msdk.api.MSDKBaseParams;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.tencent.gcloud.msdk.api.login.MSDKLoginParams;
import com.tencent.gcloud.msdk.api.login.MSDKLoginRet;
import com.tencent.gcloud.msdk.api.push.MSDKLocalNotification;
import com.tencent.gcloud.msdk.core.Report.ReportInterface;
import com.tencent.gcloud.msdk.core.friend.IFriend;
import com.tencent.gcloud.msdk.core.login.LoginInterface;
import com.tencent.gcloud.msdk.core.login.QRCodeLoginInterface;
import com.tencent.gcloud.msdk.core.login.TokenRefreshInterface;
import com.tencent.gcloud.msdk.core.push.PushInterface;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * Each call that returns a String makes a fresh random seqID, hands it to the plug-in and returns
 * it; the result comes back later through onPluginRetCallback, tagged with that id. A missing
 * plug-in, or one that cannot take the call, is answered at once with retCode 7 through
 * unsupported, on the caller's thread. Friend calls answer on observer 201 and queryFriends on
 * 202. reportEvent stays silent when there is no report plug-in. Plug-ins are looked up under one
 * lock by class name and cached until initialize clears the map. A class that fails to load is not
 * cached, so it is tried again on the next call. A plug-in with a String constructor gets the
 * seqID of the call that created it. onPluginRetCallback is the only place loginRet changes, and a
 * result that is not JSON is logged and dropped without reaching the game.
 */
public class MSDKCore {
    private static final String TAG = "MSDKCore";
    /** Login channels whose lifecycle observers are created on start. */
    public static final String[] CHANNELS = {"WeChat", "QQ"};
    /** Method ids of the calls; those of login and QR login are this stand-in's own. */
    public static final int LOGIN = 111, QR_CODE_LOGIN = 112, LOGOUT = 117, SHARE = 211, SEND_MESSAGE = 212,
            QUERY_FRIENDS = 213, ADD_FRIEND = 214, SEND_TO_GAME_CENTER = 215, LOCATION = 1211;

    private static final Map<String, Object> plugins = new HashMap<>();
    private static volatile MSDKLoginRet loginRet;

    /** The main activity's create: plug-ins are made anew for it. */
    public static synchronized void initialize(Activity activity) {
        MSDKPlatform.initialize(activity);
        plugins.clear();
    }

    public static MSDKLoginRet getLoginRet() {
        return loginRet;
    }

    public static String login(String channel, String permissions, String subChannel, String extraJson) {
        MSDKLoginParams params = loginParams(LOGIN, permissions, subChannel, extraJson);
        Object plugin = plugin("login", channel, params.seqID);
        if (plugin instanceof LoginInterface) {
            ((LoginInterface) plugin).login(params);
        } else {
            unsupported(101, LOGIN, params.seqID);
        }
        return params.seqID;
    }

    /** QR login takes the plug-in's qrLogin(MSDKLoginParams), or WeChat's signed form; no backend signs here. */
    public static String qrCodeLogin(String channel, String permissions, String extraJson) {
        MSDKLoginParams params = loginParams(QR_CODE_LOGIN, permissions, "", extraJson);
        Object plugin = plugin("login", channel, params.seqID);
        try {
            if (plugin instanceof QRCodeLoginInterface
                    && ((QRCodeLoginInterface) plugin).isQRCodeLoginPluginEnabled(params.seqID)) {
                plugin.getClass().getMethod("qrLogin", MSDKLoginParams.class).invoke(plugin, params);
            } else if (plugin != null) {
                plugin.getClass().getMethod("qrLogin", String.class, String.class, String.class, long.class,
                        String.class, String.class).invoke(plugin, params.seqID, "",
                        UUID.randomUUID().toString().replace("-", ""), System.currentTimeMillis() / 1000,
                        extraJson, permissions);
            } else {
                unsupported(101, QR_CODE_LOGIN, params.seqID);
            }
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "qrLogin of " + channel + " failed: " + e);
            unsupported(101, QR_CODE_LOGIN, params.seqID);
        }
        return params.seqID;
    }

    public static String logout(String channel) {
        MSDKBaseParams params = new MSDKBaseParams();
        params.seqID = newSeqID();
        params.methodID = LOGOUT;
        Object plugin = plugin("login", channel, params.seqID);
        if (plugin instanceof LoginInterface) {
            ((LoginInterface) plugin).logout(params);
        } else {
            unsupported(108, LOGOUT, params.seqID);
        }
        return params.seqID;
    }

    public static boolean isTokenAutoRefreshEnabled(String channel) {
        String seqID = newSeqID();
        Object plugin = plugin("login", channel, seqID);
        return plugin instanceof TokenRefreshInterface && ((TokenRefreshInterface) plugin).isTokenAutoRefreshEnabled(seqID);
    }

    public static String share(String channel, MSDKFriendReqInfo reqInfo) {
        return friend(SHARE, channel, reqInfo);
    }

    public static String sendMessage(String channel, MSDKFriendReqInfo reqInfo) {
        return friend(SEND_MESSAGE, channel, reqInfo);
    }

    public static String addFriend(String channel, MSDKFriendReqInfo reqInfo) {
        return friend(ADD_FRIEND, channel, reqInfo);
    }

    public static String sendToGameCenter(String channel, MSDKFriendReqInfo reqInfo) {
        return friend(SEND_TO_GAME_CENTER, channel, reqInfo);
    }

    public static String queryFriends(String channel, int page, int count, boolean isInGame, String subChannel,
                                      String extraJson) {
        String seqID = newSeqID();
        IFriend friend = friendPlugin(QUERY_FRIENDS, 0, channel, seqID);
        if (friend != null) {
            friend.queryFriends(subChannel, page, count, isInGame, seqID, extraJson);
        }
        return seqID;
    }

    public static String registerPush(String channel, String account) {
        return push(511, channel, (push, seqID) -> push.registerPush(account, seqID));
    }

    public static String unregisterPush(String channel) {
        return push(512, channel, (push, seqID) -> push.unregisterPush(seqID));
    }

    public static String setTag(String channel, String tag) {
        return push(513, channel, (push, seqID) -> push.setTag(tag, seqID));
    }

    public static String deleteTag(String channel, String tag) {
        return push(514, channel, (push, seqID) -> push.deleteTag(tag, seqID));
    }

    public static String setAccount(String channel, String account) {
        return push(520, channel, (push, seqID) -> push.setAccount(account, seqID));
    }

    public static String deleteAccount(String channel, String account) {
        return push(521, channel, (push, seqID) -> push.deleteAccount(account, seqID));
    }

    public static String addLocalNotification(String channel, MSDKLocalNotification notification) {
        return push(515, channel, (push, seqID) -> push.addLocalNotification(notification, seqID));
    }

    public static String clearLocalNotifications(String channel) {
        return push(516, channel, (push, seqID) -> push.clearLocalNotifications(seqID));
    }

    public static String getLocationInfo() {
        MSDKBaseParams params = new MSDKBaseParams();
        params.seqID = newSeqID();
        params.methodID = LOCATION;
        try {
            Class.forName("com.tencent.gcloud.msdk.lbs.MSDKLBS").getMethod("getLocationInfo", MSDKBaseParams.class)
                    .invoke(null, params);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "location plug-in failed: " + e);
            unsupported(1201, LOCATION, params.seqID);
        }
        return params.seqID;
    }

    public static void reportEvent(String channel, String eventName, HashMap<String, String> params,
                                   boolean isRealtime, String extraJson) {
        String seqID = newSeqID();
        Object plugin = plugin("report", channel, seqID);
        if (plugin instanceof ReportInterface) {
            ((ReportInterface) plugin).reportEvent(seqID, eventName, params, isRealtime, extraJson);
        }
    }

    /** A plug-in's result, as JSON, on its way to the game. */
    public static void onPluginRetCallback(int observerID, String retJson, String seqID) {
        JSONObject message = new JSONObject();
        try {
            JSONObject ret = new JSONObject(retJson);
            if (observerID == 109) {
                MSDKLoginRet login = new MSDKLoginRet(ret.optInt("methodNameID"), 0);
                login.channel = ret.optString("channel");
                login.openID = ret.optString("channelOpenID");
                loginRet = login;
            } else if (observerID == 108) {
                loginRet = null;
            }
            message.put("observerID", observerID).put("seqID", seqID).put("ret", ret);
        } catch (JSONException e) {
            Log.e(TAG, "result of " + seqID + " is not JSON: " + retJson);
            return;
        }
        UnityPlayer.UnitySendMessage("MSDK", "OnMSDKRet", message.toString());
    }

    private static String friend(int methodID, String channel, MSDKFriendReqInfo reqInfo) {
        String seqID = newSeqID();
        IFriend friend = friendPlugin(methodID, reqInfo.type, channel, seqID);
        if (friend == null) {
            return seqID;
        }
        if (friend.needOpenid2Uid(methodID, reqInfo, seqID)) {
            Log.i(TAG, "[ " + seqID + " ] no backend turns the friend's open id into a uid; sent as given");
        }
        if (methodID == SHARE) {
            friend.share(reqInfo, seqID, 201);
        } else if (methodID == SEND_MESSAGE) {
            friend.sendMessage(reqInfo, seqID, 201);
        } else if (methodID == ADD_FRIEND) {
            friend.addFriend(reqInfo, seqID, 201);
        } else {
            friend.sendToGameCenter(reqInfo, seqID, 201);
        }
        return seqID;
    }

    /** The channel's friend plug-in, or null after answering 7 when there is none or the call is the backend's. */
    private static IFriend friendPlugin(int methodID, int type, String channel, String seqID) {
        Object plugin = plugin("friend", channel, seqID);
        if (plugin instanceof IFriend && !((IFriend) plugin).isBackendSupported(methodID, type, seqID)) {
            return (IFriend) plugin;
        }
        unsupported(methodID == QUERY_FRIENDS ? 202 : 201, methodID, seqID);
        return null;
    }

    private static String push(int methodID, String channel, BiConsumer<PushInterface, String> call) {
        String seqID = newSeqID();
        Object plugin = plugin("push", channel, seqID);
        if (plugin instanceof PushInterface) {
            call.accept((PushInterface) plugin, seqID);
        } else {
            unsupported(501, methodID, seqID);
        }
        return seqID;
    }

    private static synchronized Object plugin(String module, String channel, String seqID) {
        String name = "com.tencent.gcloud.msdk." + module + "." + channel
                + Character.toUpperCase(module.charAt(0)) + module.substring(1);
        Object plugin = plugins.get(name);
        if (plugin == null) {
            try {
                Class<?> cls = Class.forName(name);
                try {
                    plugin = cls.getConstructor(String.class).newInstance(seqID);
                } catch (NoSuchMethodException e) {
                    plugin = cls.getConstructor().newInstance();
                }
            } catch (ReflectiveOperationException e) {
                Log.e(TAG, "no plug-in " + name + ": " + e);
                return null;
            }
            if (plugin instanceof ReportInterface) {
                ((ReportInterface) plugin).init();
            }
            plugins.put(name, plugin);
        }
        return plugin;
    }

    private static MSDKLoginParams loginParams(int methodID, String permissions, String subChannel, String extraJson) {
        MSDKLoginParams params = new MSDKLoginParams();
        params.seqID = newSeqID();
        params.methodID = methodID;
        params.permissions = permissions;
        params.subChannel = subChannel;
        params.extraJson = extraJson;
        return params;
    }

    private static void unsupported(int observerID, int methodID, String seqID) {
        onPluginRetCallback(observerID, "{\"methodNameID\":" + methodID + ",\"retCode\":7,\"retMsg\":\"not supported\"}",
                seqID);
    }

    private static String newSeqID() {
        return UUID.randomUUID().toString();
    }
}

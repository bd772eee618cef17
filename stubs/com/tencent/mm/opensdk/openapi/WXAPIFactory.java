// Stand-in for the WeChat OpenSDK's API factory: plain. WeChat (package com.tencent.mm) counts as
// installed when the package manager knows it, and its version code stands for the API level it
// supports. A request goes to it as an intent whose extras are the request's public fields,
// "_wxapi_req_" + name (nested objects: their class name, then their fields with the name as a
// prefix), with its type in "_wxapi_command_type". WeChat answers the app's callback activity
// with the same type key and the answer's fields as "_wxapi_baseresp_" + name (a request from
// WeChat: "_wxapi_basereq_" + name); handleIntent turns that back into the object.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Each factory method gives a new Api bound only to the context. Unlike the OpenSDK, which
 * registers the app with WeChat and checks each request before sending it, this stub uses neither
 * the app id nor the signature flag. It copies each request's public fields into intent extras by
 * reflection.
 */
public class WXAPIFactory {
    private static final String WECHAT = "com.tencent.mm";
    private static final String TYPE = "_wxapi_command_type";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new Api(context);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature, int launchMode) {
        return new Api(context);
    }

    private static final class Api implements IWXAPI {
        private final Context context;

        Api(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp(String appId) {
            // This stub only checks that the id is not empty, while the OpenSDK's registerApp also
            // registers the app with WeChat.
            return appId != null && !appId.isEmpty();
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WECHAT, 0);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public int getWXAppSupportAPI() {
            try {
                return context.getPackageManager().getPackageInfo(WECHAT, 0).versionCode;
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public boolean sendReq(BaseReq req) {
            // The request's arguments are not checked here, while the OpenSDK's sendReq returns
            // false for a request whose checkArgs fails.
            if (!isWXAppInstalled()) {
                return false;
            }
            Bundle extras = new Bundle();
            extras.putInt(TYPE, req.getType());
            try {
                put(req, "_wxapi_req_", extras);
                context.startActivity(new Intent("com.tencent.mm.opensdk.action.REQUEST").setPackage(WECHAT)
                        .putExtras(extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            } catch (Exception e) {
                Log.e("WXAPI", "request not sent: " + e);
                return false;
            }
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || intent.getExtras() == null || !intent.hasExtra(TYPE)) {
                return false;
            }
            Object message;
            switch (intent.getIntExtra(TYPE, 0)) {
                case 1: message = new SendAuth.Resp(); break;
                case 2: message = new SendMessageToWX.Resp(); break;
                case 19: message = new WXLaunchMiniProgram.Resp(); break;
                case 4: message = new ShowMessageFromWX.Req(); break;
                case 6: message = new LaunchFromWX.Req(); break;
                default: return false;
            }
            Bundle extras = intent.getExtras();
            String prefix = message instanceof BaseResp ? "_wxapi_baseresp_" : "_wxapi_basereq_";
            try {
                for (Field field : message.getClass().getFields()) {
                    if (extras.containsKey(prefix + field.getName())) {
                        field.set(message, extras.get(prefix + field.getName()));
                    }
                }
            } catch (Exception e) {
                Log.e("WXAPI", "bad message from WeChat: " + e);
                return false;
            }
            if (message instanceof BaseResp) {
                handler.onResp((BaseResp) message);
            } else {
                handler.onReq((BaseReq) message);
            }
            return true;
        }

        private static void put(Object object, String prefix, Bundle extras) throws IllegalAccessException {
            for (Field field : object.getClass().getFields()) {
                Object value = field.get(object);
                String key = prefix + field.getName();
                if (value == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                if (value instanceof String || value instanceof Integer || value instanceof Boolean) {
                    extras.putString(key, String.valueOf(value));
                } else if (value.getClass().getName().startsWith("com.tencent.mm.opensdk")) {
                    extras.putString(key, value.getClass().getSimpleName());
                    put(value, key + "_", extras);
                }
            }
        }
    }
}

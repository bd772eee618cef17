// Stand-in for the WeChat OpenSDK's API factory (com.tencent.mm.opensdk.openapi.WXAPIFactory):
// plain. Requests go nowhere: they are refused while WeChat (com.tencent.mm) is not installed, as
// here, and only logged as accepted when it is.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            public boolean registerApp(String id) {
                return installed();
            }

            public boolean sendReq(BaseReq req) {
                boolean accepted = installed();
                Log.i("WXAPI", "sendReq " + req.getClass().getName() + (accepted ? " accepted" : " refused: WeChat is not installed"));
                return accepted;
            }

            private boolean installed() {
                try {
                    context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }
        };
    }
}

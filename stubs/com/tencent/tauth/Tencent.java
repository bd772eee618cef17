// Stand-in for the QQ SDK's entry (com.tencent.tauth.Tencent): plain. Shares go nowhere: they are
// refused while QQ (com.tencent.mobileqq) is not installed, as here, and only logged as accepted
// when it is; no listener is called back.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class Tencent {
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    /** Null without an app id. */
    public static Tencent createInstance(String appId, Context context) {
        return TextUtils.isEmpty(appId) ? null : new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share("shareToQQ", activity, params);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share("shareToQzone", activity, params);
    }

    private void share(String what, Activity activity, Bundle params) {
        boolean installed;
        try {
            activity.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        Log.i("Tencent", what + " " + appId + " " + params.getString("targetUrl")
                + (installed ? " accepted" : " refused: QQ is not installed"));
    }
}

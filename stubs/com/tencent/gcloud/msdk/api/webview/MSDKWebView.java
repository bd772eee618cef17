// Stand-in for the sign-in SDK's web view: plain. It opens the page in the system's browser over
// the activity in front; screen type, bars and extra JSON are not used here.
package com.tencent.gcloud.msdk.api.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.tencent.gcloud.msdk.api.MSDKPlatform;

public class MSDKWebView {
    public static void openUrl(String url, int screenType, boolean isFullScreen, boolean isUseURLEncode,
                               String extraJson, boolean isBrowser) {
        Activity activity = MSDKPlatform.getActivityCur();
        Log.i("MSDKWebView", "openUrl " + url + " extra " + extraJson);
        if (activity != null) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                Log.e("MSDKWebView", "no browser for " + url + ": " + e);
            }
        }
    }

    /** No sign-in backend here to sign a page's URL for single sign-on: the URL is kept as it is. */
    public static String getEncodeUrl(String url) {
        return url;
    }
}

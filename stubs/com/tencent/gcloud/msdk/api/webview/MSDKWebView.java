// Stand-in for the sign-in SDK's web view API (com.tencent.gcloud.msdk.api.webview.MSDKWebView):
// plain. Nobody is signed in here, so there are no sign-in parameters to add to a URL.
package com.tencent.gcloud.msdk.api.webview;

public class MSDKWebView {
    public static String getEncodeUrl(String url) {
        return url;
    }
}

/*
 * Shares a web-page link through the Tencent QQ SDK or the WeChat open SDK, driven by a JSON
 * object with scene, title, desc, url and imgUrl fields. Each method checks that scene is 1 or 2
 * and reads the fields up front. It then hands the SDK call to the activity's UI thread, and the
 * WeChat path first downloads a thumbnail on a background thread. Results from either SDK never
 * reach the caller; errors are only logged.
 */
package com.tencent.slugsdk.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.slugsdk.config.SlugConfig;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class SlugShare {
    private static final String TAG = "SlugShare";

    /**
     * Scene 1 shares to Qzone and scene 2 to QQ; any other value is logged and ignored. A missing
     * JSON key makes getInt or getString throw, the outer catch logs it, and nothing is shared.
     */
    public static void sendToQQ(final JSONObject json, final Activity act) {
        try {
            SlugLog.i(TAG, "start sendToQQ, json:" + json.toString());
            final int scene = json.getInt("scene");
            if (scene != 1 && scene != 2) {
                SlugLog.e(TAG, "sendToQQ scene error，scene：" + scene);
                return;
            }

            String qqAppid = SlugConfig.getInstance().getQqAppId();
            final String title = json.getString("title");
            final String summary = json.getString("desc");
            final String targetUrl = json.getString("url");
            final String imageUrl = json.getString("imgUrl");
            SlugLog.i(TAG, "title:" + title + ";desc:" + summary + ";url:" + targetUrl + " ;imageUrl:" + imageUrl);
            try {
                final Bundle params = new Bundle();
                // Scene 1 passes the image as a string list: a one-element list, or an empty one
                // when imgUrl is empty. Scene 2 passes the string itself. Both use req_type 1.
                if (scene == 1) {
                    final ArrayList<String> imageUrlList = new ArrayList<String>();
                    if (!SlugUtil.strIsEmpty(imageUrl)) {
                            imageUrlList.add(imageUrl);
                    }
                    params.putInt("req_type", 1);
                    params.putString("title", title);
                    params.putString("summary", summary);
                    params.putString("targetUrl", targetUrl);
                    params.putStringArrayList("imageUrl", imageUrlList);
                } else {
                    params.putInt("req_type", 1);
                    params.putString("title", title);
                    params.putString("summary", summary);
                    params.putString("targetUrl", targetUrl);
                    params.putString("imageUrl", imageUrl);
                }
                // A null instance ends the share with an error log before anything is posted.
                final Tencent tencent = Tencent.createInstance(qqAppid, act);
                if (tencent == null) {
                    SlugLog.e(TAG, "Tencent.createInstance is null ");
                    return;
                }
                // The share call is posted to the UI thread, so this method returns before the
                // share runs.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // All three callbacks are empty, so completion, cancellation and errors
                        // from the SDK are dropped.
                        IUiListener iUiListener = new IUiListener() {
                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onComplete(Object response) {
                            }

                            @Override
                            public void onError(UiError uiError) {
                            }
                        };
                        if (scene == 1) {
                            tencent.shareToQzone(act, params, iUiListener);
                        } else {
                            tencent.shareToQQ(act, params, iUiListener);
                        }

                    }
                });

            } catch (Exception ex) {
                SlugLog.e(TAG, ex);
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }

    }

    /**
     * Scene 1 posts to the timeline and scene 2 to a chat session; any other scene returns without
     * a log. The fields are read on the caller's thread, so a missing key throws here and is
     * logged.
     */
    public static void sendToWeixin(final JSONObject json, final Activity act) {
        try {
            SlugLog.i(TAG, "start sendToWeixin, json:" + json.toString());
            final int scene = json.getInt("scene");
            if (scene != 1 && scene != 2) {
                return;
            }

            final String wxAppid = SlugConfig.getInstance().getWxAppId();
            final String title = json.getString("title");
            final String summary = json.getString("desc");
            final String targetUrl = json.getString("url");
            final String imageUrl = json.getString("imgUrl");
            // The thumbnail download does network I/O, which Android forbids on the main thread,
            // so this work runs on a new thread.
            Thread newThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        WXWebpageObject wpObject = new WXWebpageObject();
                        wpObject.webpageUrl = targetUrl;

                        final WXMediaMessage wxMediaMessage = new WXMediaMessage(wpObject);
                        wxMediaMessage.mediaObject = wpObject;
                        wxMediaMessage.title = title;
                        wxMediaMessage.description = summary;
                        wxMediaMessage.thumbData = null;
                        // Only URLs that start with "http" after lowercasing and trimming are
                        // fetched, which also admits "https". Anything else is shared without a
                        // thumbnail.
                        if (imageUrl != null && imageUrl.toLowerCase().trim().startsWith("http")) {
                            try {
                                URL bitUrl = new URL(imageUrl);
                                HttpURLConnection connection = (HttpURLConnection) bitUrl.openConnection();
                                connection.setConnectTimeout(2000);
                                // Connect and read timeouts of 2000 ms each cap how long a slow
                                // image host can delay the share.
                                connection.setReadTimeout(2000);
                                Bitmap bmp;
                                try {
                                    InputStream is = connection.getInputStream();
                                    try {
                                        // decodeStream returns null for data it cannot decode.
                                        // bmp.compress then throws, the catch below logs it,
                                        // thumbData stays null, and the share still goes out.
                                        bmp = BitmapFactory.decodeStream(is);
                                    } finally {
                                        is.close();
                                    }
                                } finally {
                                    connection.disconnect();
                                }
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // PNG is lossless, so the quality argument of 100 has no effect.
                                // The bitmap is recycled after its bytes are copied out.
                                bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                wxMediaMessage.thumbData = baos.toByteArray();
                                baos.close();
                                bmp.recycle();
                            } catch (Exception ex) {
                                SlugLog.e(TAG, ex);
                            }

                        }
                        // Posted back to the UI thread once the thumbnail step ends, whether or
                        // not it succeeded.
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SendMessageToWX.Req req = new SendMessageToWX.Req();
                                req.transaction = "msdkwebpage";
                                req.message = wxMediaMessage;

                                if (1 == scene) {
                                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                                } else {
                                    req.scene = SendMessageToWX.Req.WXSceneSession;
                                }

                                // A new API object is created and registered with the app id on
                                // every share.
                                IWXAPI api = WXAPIFactory.createWXAPI(act, wxAppid, false);
                                api.registerApp(wxAppid);
                                api.sendReq(req);
                            }
                        });
                    } catch (Exception ex) {
                        SlugLog.e(TAG, ex);
                    }

                }
            });

            newThread.start();
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

}

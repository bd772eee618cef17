/*
 * Bridges a mini-program web page to native code through methods the page calls with JSON strings,
 * and replies with "1"/"0" status strings or the requested value. Global data lives only in memory
 * in the activity's curProgramGlobalData object, with size limits checked before each write.
 * Storage calls are passed to MinProgramUtil, scoped by the activity's miniProgramAppid and the
 * openId from SlugConfig. fetch queues an HTTP request on a private thread pool and returns at
 * once; the response later reaches the page by running a script on the UI thread that calls
 * customBrowserInterface.callbackIds[callbackId] and then deletes that entry.
 */
package com.tencent.slugsdk.minprogram;

import android.support.annotation.RequiresApi;
import android.webkit.JavascriptInterface;

import com.tencent.slugsdk.config.SlugConfig;
import com.tencent.slugsdk.util.SlugException;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugUtil;
import com.tencent.smtt.sdk.ValueCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MinProgramToJs
{
    private static final String TAG = "MinProgramToJs";

    /**
     * Supplies curProgramGlobalData, miniProgramAppid and runOnUiThread; the web view below only
     * receives the scripts that deliver fetch results.
     */
    private SlugMiniProgramActivity activity;
    private SlugWebView webView;

    public MinProgramToJs(SlugMiniProgramActivity activity, SlugWebView webView)
    {
        this.activity = activity;
        this.webView = webView;
    }

    //----------------------全局变量---------------------------
    //获取全局变量接口
    @JavascriptInterface
    public String getGlobalData(final String jsonKey)
    {
        // Expects input such as {"key":"user"}; null is returned when the input or key is empty,
        // the key is not present, or parsing fails, because every path that does not find the key
        // leaves data at null.
        String data = null;
        try {
            SlugLog.i(TAG, "start getGlobalData key:" + jsonKey);
            if(SlugUtil.strIsEmpty(jsonKey))
            {
                SlugLog.i(TAG, "jsonKey is empty");
            }
            else
            {
                // A missing "key" field makes getString throw a JSONException, which the catch
                // below turns into a null result.
                JSONObject jsonObj = new JSONObject(jsonKey);
                String key = jsonObj.getString("key");
                if(SlugUtil.strIsEmpty(key))
                {
                    SlugLog.i(TAG, "key is empty");
                }
                else if(activity.curProgramGlobalData.has(key))
                {
                    SlugLog.i(TAG, "getGlobalData success");
                    data = activity.curProgramGlobalData.getString(key);
                }
            }
        } catch(Exception e)
        {
            SlugLog.e(TAG, e);
        }
        return data;
    }

    //设置全局变量接口
    @JavascriptInterface
    public String setGlobalData(final String jsonParam)
    {
        // Expects {"key":...,"data":...} and returns "1" only when the value is stored; every
        // rejection and every exception leaves or resets the result to "0".
        String ret = String.valueOf(0);
        try {
            SlugLog.i(TAG, "start setGlobalData");
            if(SlugUtil.strIsEmpty(jsonParam))
            {
                SlugLog.i(TAG, "jsonParam is empty");
            }
            else
            {
                JSONObject jsonObj = new JSONObject(jsonParam);
                String key = jsonObj.getString("key");
                // getString throws when "data" is absent, so a call without data fails with "0"
                // rather than storing an empty value.
                String data = jsonObj.getString("data");
                SlugLog.i(TAG, "setGlobalData：" + data);
                if(SlugUtil.strIsEmpty(key))
                {
                    ret = String.valueOf(0);
                }
                else
                {
                    // The limit is counted in UTF-8 bytes, not characters: 400,000 three-byte
                    // characters make 1,200,000 bytes, which is over 1,048,576 and is rejected.
                    // Empty data counts as 0 bytes.
                    int bytelen = 0;
                    if(SlugUtil.strNotEmpty(data))
                        bytelen = data.getBytes("UTF-8").length;
                    // single value limited to 1 MB
                    if(bytelen > 1048576)
                    {
                        SlugLog.e(TAG, "setGlobalData failed, bytelen:" + bytelen);
                        ret = String.valueOf(0);
                    }
                    else
                    {
                        // Serialising and reparsing builds a separate trial copy, so the
                        // total-size check runs on the object as it would look after the write
                        // while the live object stays unchanged if the check fails. Writing to an
                        // existing key replaces its old value in the copy, so only the new value
                        // counts toward the total.
                        JSONObject globalData = new JSONObject(activity.curProgramGlobalData.toString());
                        globalData.put(key, data);
                        // The measured size is the serialised JSON, including quotes, separators
                        // and escapes, so it is larger than the sum of the raw values.
                        int globalDataLen = globalData.toString().getBytes("UTF-8").length;
                        // whole global data limited to 5 MB
                        if(globalDataLen > 5242880)
                        {
                            SlugLog.e(TAG, "setGlobalData failed, globalDataLen:" + globalDataLen);
                            ret = String.valueOf(0);
                        }
                        else
                        {
                            // Only after both limits pass is the live object written; the trial
                            // copy is thrown away.
                            activity.curProgramGlobalData.put(key, data);
                            SlugLog.i(TAG, "setGlobalData success");
                            ret = String.valueOf(1);
                        }
                    }
                }
            }
        } catch(Exception e)
        {
            SlugLog.e(TAG, e);
            ret = String.valueOf(0);
        }
        return ret;
    }

    //----------------------本地缓存---------------------------
    //获取本地缓存接口
    @JavascriptInterface
    public String getStorage(final String jsonKey)
    {
        // Returns whatever MinProgramUtil.getStorage yields for this mini program and user, or
        // null when the input or key is empty or an exception occurs.
        String data = null;
        try {
            SlugLog.i(TAG, "start getStorage");
            if(SlugUtil.strIsEmpty(jsonKey))
            {
                SlugLog.i(TAG, "jsonKey is empty");
            }
            else
            {
                JSONObject jsonObj = new JSONObject(jsonKey);
                String key = jsonObj.getString("key");
                // An empty key skips the lookup and leaves data null.
                if(SlugUtil.strIsEmpty(key))
                {
                }
                else
                {
                    SlugConfig slugConfig = SlugConfig.getInstance();
                    final String openId = slugConfig.getOpenId();
                    data = MinProgramUtil.getStorage(activity, activity.miniProgramAppid, openId, key);
                }
            }
        } catch(Exception e)
        {
            SlugLog.e(TAG, e);
        }
        return data;
    }
    
    //设置本地缓存接口
    @JavascriptInterface
    public String setStorage(final String jsonParam)
    {
        // Result is "1" only when MinProgramUtil.setStorage reports success; a missing "key" or
        // "data" field throws and gives "0".
        String ret = String.valueOf(0);
        try {
            SlugLog.i(TAG, "start setStorage");
            if(SlugUtil.strIsEmpty(jsonParam))
            {
                SlugLog.i(TAG, "jsonParam is empty");
            }
            else
            {
                JSONObject jsonObj = new JSONObject(jsonParam);
                String key = jsonObj.getString("key");
                String data = jsonObj.getString("data");
                if(SlugUtil.strIsEmpty(key))
                {
                    ret = String.valueOf(0);
                }
                else
                {
                    SlugConfig slugConfig = SlugConfig.getInstance();
                    final String openId = slugConfig.getOpenId();
                    final boolean isSetSuccess = MinProgramUtil.setStorage(activity, activity.miniProgramAppid, openId, key, data);
                    ret = isSetSuccess ? String.valueOf(1) : String.valueOf(0);
                }
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
            ret = String.valueOf(0);
        }
        return ret;
    }

    //移除本地缓存接口
    @JavascriptInterface
    public String removeStorage(final String jsonKey)
    {
        // Same input shape as getStorage; an empty key does no removal and returns "0".
        String ret = String.valueOf(0);
        try {
            SlugLog.i(TAG, "start removeStorage");
            if(SlugUtil.strIsEmpty(jsonKey))
            {
                SlugLog.i(TAG, "jsonKey is empty");
                ret = String.valueOf(0);
            }
            else
            {
                JSONObject jsonObj = new JSONObject(jsonKey);
                String key = jsonObj.getString("key");
                if(SlugUtil.strIsEmpty(key))
                {
                }
                else
                {
                    SlugConfig slugConfig = SlugConfig.getInstance();
                    final String openId = slugConfig.getOpenId();
                    final boolean isSetSuccess = MinProgramUtil.removeStorage(activity, activity.miniProgramAppid, openId, key);
                    ret = isSetSuccess ? String.valueOf(1) : String.valueOf(0);
                }
            }
        } catch(Exception e)
        {
            SlugLog.e(TAG, e);
            ret = String.valueOf(0);
        }
        return ret;
    }

    //移除所有本地缓存接口
    @JavascriptInterface
    public String clearStorage()
    {
        // Takes no input and clears the entries stored under the current miniProgramAppid and
        // openId.
        String ret = String.valueOf(0);
        try {
            SlugLog.i(TAG, "start clearStorage");

            SlugConfig slugConfig = SlugConfig.getInstance();
            final String openId = slugConfig.getOpenId();
            final boolean isSetSuccess = MinProgramUtil.clearStorage(activity, activity.miniProgramAppid, openId);
            ret = isSetSuccess ? String.valueOf(1) : String.valueOf(0);
        } catch(Exception e)
        {
            SlugLog.e(TAG, e);
            ret = String.valueOf(0);
        }
        return ret;
    }

    //读取本地缓存信息接口
    @JavascriptInterface
    public String getStorageInfo()
    {
        // On any exception the empty rlt object is returned, so the page receives "{}" rather than
        // null.
        JSONObject rlt = new JSONObject();
        String ret;
        try {
            SlugLog.i(TAG, "start getStorageInfo");

            SlugConfig slugConfig = SlugConfig.getInstance();
            final String openId = slugConfig.getOpenId();
            ret = MinProgramUtil.getStorageInfo(activity, activity.miniProgramAppid, openId).toString();
        } catch(Exception e)
        {
            SlugLog.e(TAG, e);
            ret = rlt.toString();
        }
        return ret;
    }

    //----------------------网络请求---------------------------
    //网络请求
    private ThreadPoolExecutor threadPool =  new ThreadPoolExecutor(6, 6, 6, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
    {
        // This instance initializer comes after the field text, so it runs after threadPool is
        // assigned.
        threadPool.allowCoreThreadTimeOut(true);
    }

    /**
     * Turns a response body into a JavaScript expression to paste into the callback script.
     * Objects, arrays, numbers and booleans go out as parsed JSON text; anything else is quoted as
     * a string literal. For example {"a":1} stays {"a":1}, while hello becomes "hello".
     */
    private static String toJsValue(String text)
    {
        try {
            // nextValue reads only the first value, so trailing text such as {"a":1} junk yields
            // just {"a":1}. A JSON string body like "x" parses to a String, falls through, and the
            // whole raw text, quotes included, is quoted again.
            Object value = new JSONTokener(text).nextValue();
            if(value instanceof JSONObject || value instanceof JSONArray
                    || value instanceof Number || value instanceof Boolean)
            {
                return String.valueOf(value);
            }
        } catch (JSONException e)
        {
            SlugLog.e(TAG, e);
        }
        // Also reached when parsing throws, for example on an empty body, which becomes "". The
        // JSON null literal is not in the accepted list and becomes the string "null".
        return JSONObject.quote(text);
    }

    /**
     * Expects {"url":...,"params":{"method","header","data"},"callbackId":...}. Returning "1"
     * means only that the request was queued; the outcome comes later through the JS callback.
     * Empty input, a missing url or callbackId, or a non-object params returns "0".
     */
    @JavascriptInterface
    public String fetch(final String jsonStr)
    {
        try {
            SlugLog.i(TAG, "json:" + jsonStr);
            if(SlugUtil.strIsEmpty(jsonStr))
            {
                return String.valueOf(0);
            }
            final JSONObject json = new JSONObject(jsonStr);
            final String url = json.getString("url");
            final JSONObject params = json.has("params") ? json.getJSONObject("params") : new JSONObject();
            final String callbackId = json.getString("callbackId");
            // Quoting turns the id into a JS string literal usable inside brackets: id abc becomes
            // "abc", giving callbackIds["abc"]. Ids with quotes or backslashes are escaped, so
            // they stay inside the literal.
            final String callbackKey = JSONObject.quote(callbackId);
            SlugLog.i(TAG, "fetch, url:" + url + "; params:" + params.toString() + ";callbackId:" + callbackId);

            Runnable fetchRunnable = new Runnable(){
                @Override
                public void run() {
                    try {
                        SlugLog.i(TAG, "fetchRunable----------" + url);
                        // A missing method defaults to GET and a missing header to an empty
                        // object.
                        String method = params.has("method") ? params.getString("method") : "GET";
                        JSONObject header = params.has("header") ? params.getJSONObject("header") : new JSONObject();

                        // SlugUtil.request drives the three callbacks below: getParameter supplies
                        // the encoded data, and then successCallback receives the response stream
                        // or failedCallback receives an error message.
                        SlugUtil.request(url, method, header, new SlugUtil.RequestCallback() {
                            @RequiresApi(api = 19)
                            @Override
                            public void successCallback(InputStream inputStream) throws IOException, SlugException {
                                InputStreamReader isr = null;
                                BufferedReader br = null;
                                try {
                                    SlugLog.i(TAG, "start fetch successCallback");
                                    // The body is always decoded as UTF-8 and read in
                                    // 4096-character chunks until end of stream.
                                    isr = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                                    br = new BufferedReader(isr);
                                    StringBuilder netStrBud = new StringBuilder();
                                    char[] buf = new char[4096];
                                    int len;
                                    while( (len = br.read(buf)) != -1) {
                                        netStrBud.append(buf, 0, len);
                                    }
                                    final String result = toJsValue(netStrBud.toString());
                                    SlugLog.i(TAG, "fetch result:" + result);
                                    // runOnUiThread only posts the script, so this worker thread
                                    // does not wait for the page to run the callback.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The guard means nothing happens if the page has no
                                            // interface object or has no callback for this id.
                                            // Deleting the entry after the call means a second
                                            // delivery for the same id finds nothing.
                                            webView.evaluateJavascript(
                                                    "javascript:;if(customBrowserInterface && customBrowserInterface.callbackIds && customBrowserInterface.callbackIds[" + callbackKey + "]){" +
                                                            "customBrowserInterface.callbackIds[" + callbackKey + "](" +
                                                                result +
                                                            "); delete customBrowserInterface.callbackIds[" + callbackKey + "];}", new ValueCallback<String>() {
                                                @Override
                                                public void onReceiveValue(String value) {
                                                    SlugLog.i(TAG,"onReceiveValue:" + value);
                                                }
                                            });
                                        }
                                    });
                                } catch (Exception e)
                                {
                                    SlugLog.e(TAG, e);
                                    // A read or decode error sends the page the same empty-string
                                    // reply as a request failure.
                                    failedCallback(e.getMessage());
                                }
                                finally
                                {
                                    // Both wrappers are closed separately, and each close is in
                                    // its own try, so an error closing the reader still lets the
                                    // buffered reader close.
                                    if(isr != null)
                                    {
                                        try {
                                            isr.close();
                                        } catch (Exception e)
                                        {
                                            SlugLog.e(TAG, e);
                                        }
                                    }
                                    if(br != null)
                                    {
                                        try {
                                            br.close();
                                        } catch (Exception e)
                                        {
                                            SlugLog.e(TAG, e);
                                        }
                                    }
                                }
                            }
                            @Override
                            public void failedCallback(String message) {
                                SlugLog.e(TAG, "fetch failedCallback message:" + message);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The page's callback receives "". An empty successful
                                        // body also arrives as "" through toJsValue, so the page
                                        // cannot tell the two apart.
                                        webView.evaluateJavascript(
                                                "javascript:;if(customBrowserInterface && customBrowserInterface.callbackIds && customBrowserInterface.callbackIds[" + callbackKey + "]){" +
                                                        "customBrowserInterface.callbackIds[" + callbackKey + "](\"\");" +
                                                        " delete customBrowserInterface.callbackIds[" + callbackKey + "];}", new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String value) {
                                                SlugLog.i(TAG,"onReceiveValue:" + value);
                                            }
                                        });
                                    }
                                });
                            }
                            @Override
                            public String getParameter() throws IOException, SlugException {
                                String paramStr = null;
                                try {
                                    SlugLog.i(TAG, "start getParameter");
                                    StringBuilder bud = new StringBuilder();
                                    String paramSplit = "&";
                                    if (params.has("data")) {
                                        // getJSONObject throws when data is not an object; that
                                        // exception is caught below and the result becomes null.
                                        JSONObject data = params.getJSONObject("data");
                                        if(data != null) {
                                            Iterator<String> iterator = data.keys();
                                            while (iterator.hasNext()) {
                                                String key = iterator.next();
                                                // getString turns non-string values into text, so a
                                                // number 5 is sent as 5.
                                                String value = data.getString(key);
                                                bud.append(URLEncoder.encode(key, "UTF-8") + "=").append(URLEncoder.encode(value, "UTF-8")).append(paramSplit);
                                            }
                                        }
                                    }
                                    paramStr = bud.toString();
                                } catch (Exception e)
                                {
                                    SlugLog.e(TAG, e);
                                    paramStr = null;
                                }
                                return paramStr;
                            }
                        });

                    } catch (Exception e)
                    {
                        // An exception raised before the request starts, such as a header that is
                        // not an object, is only logged: no callback script is sent and the page's
                        // entry stays registered.
                        SlugLog.e(TAG, e);
                    }
                }
            };
            // The queue is unbounded, so this call adds the request and returns without waiting
            // for it to run.
            threadPool.execute(fetchRunnable);
        } catch (Exception e)
        {
            SlugLog.e(TAG, e);
            return String.valueOf(0);
        }
        return String.valueOf(1);
    }
}

/*
 * Hosts one mini-program page in a WebView inside a fragment. init builds the view tree and starts
 * the load, webViewLoadPage normalizes the URL, arms a one-minute timeout and sends a one-time
 * visit report, and the client's onPageFinished cancels that timeout. Resume and pause go through
 * computedTopFragmentLogic, which, unless forced, acts only for the activity's top fragment: it
 * accumulates stay time and fires the page's show or hide JavaScript callback. A local broadcast
 * receiver, registered in onCreateView and removed in onDestroy, turns app lifecycle broadcasts
 * addressed to this activity into further JavaScript callbacks or an orientation change. init must
 * run before the fragment creates its view, and isCDNPage must be set before init.
 */
package com.tencent.slugsdk.minprogram;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tencent.slugsdk.config.SlugConfig;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugUtil;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SlugWebViewFragment extends Fragment {
    private static final String TAG = "SlugWebViewFragmentSlugWebViewFragment";

    private SlugMiniProgramActivity activity;
    /**
     * Holds the URL as actually loaded after webViewLoadPage rewrites it, and getPagePath derives
     * the reported path from it.
     */
    String pageUrl;
    private SlugWebView webView;
    private RelativeLayout webviewWrap;
    private LocalBroadcastManager localBroadcastManager;
    private LocalReceiver localReceiver;
    /**
     * Holds the single pending load-timeout task; it is replaced on each load and cleared when the
     * page finishes or the fragment is destroyed.
     */
    private Handler handler;
    private SlugWebChromeClient chromeClient;
    private SlugWebViewClient viewClient;
    /**
     * Sixty thousand milliseconds, so a page that has not finished loading within one minute shows
     * the timeout error dialog.
     */
    private static final int TIMEOUT = 60*1000;//超时时间
    /**
     * Uptime in milliseconds when the current visible stretch began; zero means no stretch is
     * running, so a repeated cover adds nothing.
     */
    public long pageShowStartTime = 0l;//开始时间
    public long pageStayTime = 0;//停留时间 分片段进行统计
    /**
     * Grows by the same amounts as pageStayTime at each cover.
     */
    public long replacePageStayTime = 0l;
    public boolean isReplacePage = false;
    
    /**
     * Chooses remote mode (https URLs only, plus a back button) over local file mode; init reads
     * it, so set it first.
     */
    public boolean isCDNPage = false;
    /**
     * Set after the first visit report so a fragment reports its visit at most once, however many
     * times it loads.
     */
    private boolean reportVistedPage = false;
    
    /**
     * Builds the wrapper layout, the WebView and its two clients; onCreateView later returns the
     * wrapper, so this must run before the fragment's view is created or the fragment shows no
     * view.
     */
    public void init(SlugMiniProgramActivity activity, String pageUrl){
        this.activity = activity;
        this.pageUrl = pageUrl;
        webviewWrap = new RelativeLayout(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.MATCH_PARENT);
        webviewWrap.setLayoutParams(params);
        webView = new SlugWebView(activity);
        // Without a config instance the WebView keeps its default background.
        if(SlugConfig.getInstance() != null){
            webView.setBackgroundColor(SlugConfig.getInstance().getBackgroundColor());
        }
        chromeClient = new SlugWebChromeClient(activity, webView, this);
        // The client receives isCDNPage as it stands now; a boolean is passed by value, so
        // changing the field after init does not reach it.
        viewClient = new SlugWebViewClient(activity,isCDNPage) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The page has loaded, so its load timeout is cancelled.
                SlugUtil.removeHandler(handler);
            }
        };
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(viewClient);
        webviewWrap.addView(webView,SlugUtil.getLayoutParams(activity));
        
        // Only remote pages get the floating back button, placed at the bottom right of the
        // wrapper over the WebView.
        if(isCDNPage){
            BackButton backButton = new BackButton(activity , new BackButton.Callback(){
                @Override
                public void onClick(View v) {
                    try {
                        SlugLog.i(TAG, "start BackButton onClick");
                        // Steps back through the WebView history first and asks the activity to
                        // pop one page only when no history is left.
                        if(webView != null && webView.canGoBack()){
                            SlugLog.i(TAG, "webView go back");
                            webView.goBack();
                        } else {
                            SlugLog.i(TAG, "webView close");
                            activity.pageGoBack(1);
                        }
                    } catch (Exception e) {
                        SlugLog.e(TAG, e);
                    }
                }
            });
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            webviewWrap.addView(backButton , lp);
        }
        
        // With an empty URL nothing is loaded yet; a later webViewLoadPage call starts the load.
        if(SlugUtil.strNotEmpty(pageUrl)){
            webViewLoadPage(pageUrl);
        }
    }
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays null if anything fails, and the returned view is also null when init was never
        // called, since webviewWrap is then null.
        View rView = null;
        try {
            SlugLog.i(TAG, "start onCreateView,pageUrl:" + pageUrl + ";isCDNPage:" + isCDNPage);
            // Registers a new receiver on each view creation, replacing the previous one.
            // onDestroy unregisters the one held in localReceiver.
            attachBroadCastReceiver();
            rView = webviewWrap;
        }catch (Exception e){
            SlugLog.e(TAG, e);
        }
        return rView;
    }
    
    /**
     * cover页面记录最后停留时间并处理onShow和onHide事件
     */
    public void computedTopFragmentLogic(boolean willCovered){
        try {
            SlugLog.i(TAG, "start computedTopFragmentLogic");
            // Without force, a fragment that is not on top changes neither its timing nor its
            // callbacks.
            computedTopFragmentLogic(willCovered, false);
        }catch (Exception e){
            SlugLog.e(TAG, e);
        }
    }
    /**
     * 
     * @param willCovered 将被覆盖
     * @param force 是否不论是否在顶部都强制处理
     */
    public void computedTopFragmentLogic(boolean willCovered , boolean force){
        try {
            SlugLog.i(TAG, "start computedTopFragmentLogic force:" + force);
            // force lets the activity time and notify a fragment that is not the top one.
            if(isTopWebView() || force){
                SlugLog.i(TAG, "start computedTopFragmentLogic is top fragment");
                if(willCovered){
                    // Example: shown at uptime 10000 and covered at 25000 adds 15000 to both
                    // totals and resets the start to zero, so a following pause before any resume
                    // adds nothing.
                    if(pageShowStartTime != 0){
                        pageStayTime += (SystemClock.uptimeMillis() - pageShowStartTime);
                        replacePageStayTime += (SystemClock.uptimeMillis() - pageShowStartTime);
                        pageShowStartTime = 0l;
                        SlugLog.i(TAG, "computed stayTime:" + pageStayTime + ";replacePageStayTime:" + replacePageStayTime);
                    }
                    // The hide callback checks isTopWebView again, so under force a non-top page
                    // gets its time added but no hide callback.
                    onPageHideFn();
                } else {
                    // Starts a new stretch; an earlier unfinished start is overwritten rather than
                    // summed.
                    pageShowStartTime = SystemClock.uptimeMillis();
                    SlugLog.i(TAG,"computed pageShowStartTime:" + pageShowStartTime );
                    onPageShowFn(force);
                }
            } else {
                SlugLog.i(TAG, "start computedTopFragmentLogic not top fragment");
            }
        }catch (Exception e){
            SlugLog.e(TAG, e);
        }
    }
    
    
    @Override
    public void onResume() {
        try {
            super.onResume();
            SlugLog.i(TAG, "start fragment onResume");
            // A resume is treated as uncovering this page, so the top fragment restarts timing and
            // fires its show callback.
            computedTopFragmentLogic(false);
        }catch (Exception e){
            SlugLog.e(TAG, e);
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            SlugLog.i(TAG, "start fragment onPause");
            // A pause is treated as covering this page, closing the current stay-time stretch.
            computedTopFragmentLogic(true);
        }catch (Exception e){
            SlugLog.e(TAG, e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            SlugLog.i(TAG, "start onDestroy");
            super.onDestroy();
            // Releases the WebView, the pending load timeout, the broadcast receiver and
            // BackButton's handler, each only if present; an exception in one step skips the steps
            // after it and is logged by the outer catch.
            if(webView != null) {
                webView.destroy();
            }
            if(handler != null){
                SlugUtil.removeHandler(handler);
            }
            if(localBroadcastManager != null && localReceiver != null){
                localBroadcastManager.unregisterReceiver(localReceiver);
            }
            // backButtonHandler is a static field of BackButton, so it is shared by every fragment
            // rather than held by this one.
            if(BackButton.backButtonHandler != null) {
                SlugUtil.removeHandler(BackButton.backButtonHandler);
            }
        }catch (Exception e){
            SlugLog.e(TAG, e);
        }
    }

    @Override
    public void onDetach() {
        try {
            SlugLog.i(TAG, "start onDetach");
            super.onDetach();
        }catch (Exception e){
            SlugLog.e(TAG, e);
        }
        
    }


    /**
     * webView加载页面
     */
    public void webViewLoadPage(String url){
        // Normalizes url, loads it, arms the timeout and may send the visit report; pageUrl
        // changes only when the URL passes the checks below.
        try {
            SlugLog.i(TAG, "start webViewLoadPage url:" + url);
            if(SlugUtil.strIsEmpty(url)) {
                SlugLog.i(TAG, "url is empty, url:" + url);
                return;
            }
            // The lowercase copy is used only for the checks, so the URL that is loaded keeps its
            // original case.
            String tmpPageUrl = url.toLowerCase();
            if(!isCDNPage){
                if(!tmpPageUrl.startsWith("file:")) {//本地页面
                    url = "file://" + url;
                }
                if(tmpPageUrl.indexOf(".html") == -1){
                    url += ".html";
                }
            } else {
                // Remote pages must start with https in any letter case; anything else returns
                // before pageUrl, the load or the timeout change.
                if(!tmpPageUrl.startsWith("https")){//远程页面
                    SlugLog.i(TAG, "url is error, url:" + url);
                    return;
                }
            }
            pageUrl = url;
            if(webView != null) {
                webView.loadUrl(url);
            } else {
                SlugLog.e(TAG, "webViewLoadPage webView is null");
            }
            //超时控制
            if(handler != null){
                SlugUtil.removeHandler(handler);
            }
            handler = new Handler();
            // If onPageFinished does not arrive within TIMEOUT, LoadingView shows the error
            // dialog.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LoadingView.showErrorDialog("加载超时");
                }
            },TIMEOUT);
            
            //上报访问页面
            try {
                // about:blank loads are not reported and do not use up the one-time report.
                if(url.indexOf("about:blank") > -1){
                   SlugLog.i(TAG, "about:blank page");
                }else if(reportVistedPage == true) {
                    SlugLog.i(TAG, "had reported visit page");
                } else {
                    SlugLog.i(TAG, "start report visit page url");
                    // Timing starts here for the first real load, before any onResume.
                    pageShowStartTime = SystemClock.uptimeMillis();
                    List<SlugWebViewFragment> fragments = activity.getValidFragments();
                    String prePagePath = "";
                    // The previous page is the second-last entry in the activity's list of valid
                    // fragments; with only one fragment prev_page stays empty.
                    if(fragments.size() > 1){
                        SlugWebViewFragment preFragment = fragments.get(fragments.size() - 2);
                        prePagePath = preFragment.getPagePath();
                    }
                    JSONArray jsonArray = new JSONArray();
                    JSONObject json = new JSONObject();
                    json.put("appid", activity.miniProgramAppid);
                    json.put("event", "visit_page");
                    // Seconds since the epoch, not milliseconds.
                    json.put("time", System.currentTimeMillis() / 1000);
                    json.put("path", getPagePath());
                    json.put("prev_page", prePagePath);
                    jsonArray.put(0, json);
                    // The report is a one-element array holding appid, event, time, path and
                    // prev_page.
                    MinProgramReport.report(jsonArray , activity);
                    reportVistedPage = true;
                }
            }catch (Exception e){
               SlugLog.e(TAG, e);
            }
        } catch (Exception e){
            SlugLog.e(TAG, e);
        }
    }

    /**
     * 根据pageurl 获取pagepath
     */
    public String getPagePath(){
        // Returned as is when pageUrl is empty or an exception occurs.
        String pagePath = "/";
            try {
                SlugLog.i(TAG, "start getPagePath");
                    String subdir ;
                        // Local pages are expected under the mini-program directory for this
                        // appid.
                        subdir = MinProgramConfig.localminiprogramDir + File.separator + activity.miniProgramAppid;
                        if(SlugUtil.strNotEmpty(pageUrl)){
                            if(isCDNPage){
                                // Remote pages report the full https URL as their path.
                                if(pageUrl.toLowerCase().startsWith("https")) {
                                    pagePath = pageUrl;
                                } else {
                                    SlugLog.e(TAG, "error page url:" + pageUrl);
                                    pagePath = "error cdn page url " + pageUrl;
                                }
                            } else {
                                if(pageUrl.indexOf(subdir) == -1){
                                    SlugLog.e(TAG, "error page url:" + pageUrl);
                                    // A local URL outside that directory yields a readable error
                                    // string as the path instead of throwing.
                                    pagePath = "error page url " + pageUrl;
                                } else{
                                    int index = pageUrl.indexOf(activity.miniProgramAppid) + activity.miniProgramAppid.length();
                                    if(pageUrl.indexOf("?") > -1){
                                        pagePath = pageUrl.substring(index , pageUrl.indexOf("?"));
                                    }else{
                                        pagePath = pageUrl.substring(index);
                                    }
                                    SlugLog.i(TAG, "path:" + pagePath);
                                }
                            }
                        }
                } catch (Exception e){
                SlugLog.e(TAG,e);
            }
        return pagePath;
    }

    /**
     * isTopWebView calls this on the top fragment to compare its WebView with this one.
     */
    public SlugWebView getWebView() {
        SlugWebView rwebView = null;
        try {
            SlugLog.i(TAG, "start getWebView");
            rwebView = webView;
        }catch (Exception e){
            SlugLog.e(TAG, e);
        }
        return rwebView;
    }
    
    public SlugWebChromeClient getChromeClient() {
        SlugWebChromeClient rChromeClient = null;
        try {
            SlugLog.i(TAG, "start getChromeClient");
            rChromeClient = chromeClient;
        }catch (Exception e){
            SlugLog.e(TAG, e);
        }
        return  rChromeClient;
    }
    
    public SlugWebViewClient getWebViewClient() {
        SlugWebViewClient rWebviewClient = null;
        try {
            SlugLog.i(TAG, "start getWebViewClient");
            rWebviewClient = viewClient;
        }catch (Exception e){
            SlugLog.e(TAG, e);
        }
        return  rWebviewClient;
    }
    
    /**
     * 注册广播接收
     */
    private void attachBroadCastReceiver(){
        try {
            SlugLog.i(TAG, "start attachBroadCastReceiver");
            // Drops an earlier receiver first, so repeated view creation leaves one registered
            // receiver rather than several.
            if(localBroadcastManager != null && localReceiver != null){
                localBroadcastManager.unregisterReceiver(localReceiver);
            }
            localBroadcastManager = LocalBroadcastManager.getInstance(activity);
            localReceiver = new LocalReceiver();
            // Listens only for the local action that LocalReceiver checks for again on receipt.
            IntentFilter intentFilter = new IntentFilter("broadcast.local.action");
            localBroadcastManager.registerReceiver(localReceiver , intentFilter);
        }catch (Exception e){
            SlugLog.e(TAG, e);
        }
    }
    
    /**
     * onPageShowFn
     */
    private void onPageShowFn(boolean force){
        try{
            SlugLog.i(TAG, "start onPageShowFn");
            // force runs the callback on a page that is not currently on top.
            if(force || isTopWebView()){
                // The page's script supplies the callback id; without one there is nothing to
                // call.
                if(SlugUtil.strNotEmpty(webView.onPageShowCallbackId)) {
                    // The script calls the function only if the bridge object and that id exist,
                    // and the returned value is ignored.
                    webView.evaluateJavascript(
                            "javascript:;if(customBrowserInterface && customBrowserInterface.callbackIds && customBrowserInterface.callbackIds['" + webView.onPageShowCallbackId + "']){customBrowserInterface.callbackIds['" + webView.onPageShowCallbackId + "']();}", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                        }
                    });
                }
            }
        }catch (Exception e){
            SlugLog.e(TAG,e);
        }
        
    }
    private void onPageHideFn(){
        try{
            SlugLog.i(TAG, "start onPageHideFn");
            // Unlike onPageShowFn there is no force path, so the hide callback reaches only the
            // top page.
            if(isTopWebView()){
                if(SlugUtil.strNotEmpty(webView.onPageHideCallbackId)) {
                    webView.evaluateJavascript(
                        "javascript:;if(customBrowserInterface && customBrowserInterface.callbackIds && customBrowserInterface.callbackIds['" + webView.onPageHideCallbackId + "']){customBrowserInterface.callbackIds['" + webView.onPageHideCallbackId + "']();}", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                            }
            });
                }
        }
        }catch (Exception e){
            SlugLog.e(TAG,e);
        }

    }
    
    /**
     * 本身的webview是不是在最顶部
     */
    public boolean isTopWebView() {
        SlugWebViewFragment curFragment;
        boolean result = false;
        try {
            SlugLog.i(TAG, "start isTopWebView");
            // Compares this fragment's WebView with the top fragment's; no top fragment or any
            // exception gives false.
            curFragment = activity.getTopFragment();
            if(curFragment != null) {
                result = curFragment.getWebView().equals(webView);
            }

        }catch (Exception e){
            SlugLog.e(TAG, e);
        }
        return  result;
    }
    
    /**
     * Turns lifecycle broadcasts into JavaScript callbacks or an orientation change on this
     * fragment's WebView.
     */
    private class LocalReceiver extends BroadcastReceiver {

    
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                SlugLog.i(TAG, "start LocalReceiver onReceive");
                if (intent.getAction().equals("broadcast.local.action")) {
                    String curActivityName = intent.getStringExtra("curActivityName");
                    SlugLog.i(TAG, "LocalReceiver curactivity:" + activity.toString() + ";intent activity:" + curActivityName);
                    // Broadcasts carry the target activity's toString value; those meant for
                    // another activity instance are ignored.
                    if (curActivityName.equals(activity.toString())) {
                        String lifecycle = intent.getStringExtra("lifecycle");
                        String params = intent.getStringExtra("params");
                        SlugLog.i(TAG, "LocalReceiver lifecycle:" + lifecycle);
                        // Unknown lifecycle names keep code -1 and match no case below, so they do
                        // nothing.
                        int code = -1;
                        // A missing lifecycle extra makes this switch throw, which the outer catch
                        // logs.
                        switch(lifecycle){
                            case "onPageShow":
                                code = 2;
                                break;
                            case "onRestart":
                                code = 1;
                                break;
                            case "onAppShow":
                                code = 0;
                                break;
                            case "onPause":
                                code = 3;
                                break;
                            case "onAppLaunch":
                                code = 4;
                                break;
                            case "onOrientationChanged":
                                code = 5;
                                break;
                        }
                        switch (code) {
                            // onAppShow and onRestart both fire the same app-show callback, and
                            // only on the top page.
                            case 0://显示
                            case 1: {
                                SlugLog.i(TAG, "isTopWebView:" + isTopWebView() + ";onAppShowCallbackId: " + webView.onAppShowCallbackId);
                                if (isTopWebView() && SlugUtil.strNotEmpty(webView.onAppShowCallbackId)) {
                                    webView.evaluateJavascript(
                                            "javascript:;if(customBrowserInterface && customBrowserInterface.callbackIds && customBrowserInterface.callbackIds['" + webView.onAppShowCallbackId + "']){customBrowserInterface.callbackIds['" + webView.onAppShowCallbackId + "']();}", new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String s) {
                                        }
                                    });
                                }
                                break;
                            }
                            case 2: {
                                SlugLog.i(TAG, "isTopWebView:" + isTopWebView() + ";onPageShowCallbackId: " + webView.onPageShowCallbackId);
                                // Goes through onPageShowFn without force, so only the top page
                                // reacts.
                                onPageShowFn(false);
                                break;
                            }
                            // onPause maps to the app-hide callback, again only on the top page.
                            case 3: {
                                if (isTopWebView() && SlugUtil.strNotEmpty(webView.onAppHideCallbackId)) {
                                    webView.evaluateJavascript(
                                            "javascript:;if(customBrowserInterface && customBrowserInterface.callbackIds && customBrowserInterface.callbackIds['" + webView.onAppHideCallbackId + "']){customBrowserInterface.callbackIds['" + webView.onAppHideCallbackId + "']();}", new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String s) {
                                        }
                                    });
                                }
                                break;
                            }
                            case 4: {
                                SlugLog.i(TAG, "onAppLaunch callback:" + webView.onAppLaunchCallbackId);
                                if (isTopWebView() && SlugUtil.strNotEmpty(webView.onAppLaunchCallbackId)) {
                                    webView.evaluateJavascript(
                                            "javascript:;if(customBrowserInterface && customBrowserInterface.callbackIds && customBrowserInterface.callbackIds['" + webView.onAppLaunchCallbackId + "']){customBrowserInterface.callbackIds['" + webView.onAppLaunchCallbackId + "']();}", new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String s) {
                                        }
                                    });
                                }
                                break;
                            }
                            case 5: {
                                // params carries the new orientation as an integer string; a
                                // non-numeric value throws and is logged by the outer catch.
                                if (SlugUtil.strNotEmpty(params)) {
                                    chromeClient.onOrientationChanged(Integer.parseInt(params));
                                }
                                break;
                            }
                        }
                    }
                }
            }catch (Exception e){
                SlugLog.e(TAG, e);
            }
        }

    }
}

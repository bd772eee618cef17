/*
 * Hosts one locally stored web package in a full-screen activity. It reads a URL from the
 * launching intent, takes the authority as the package id and the path as the page, and loads the
 * matching HTML file from the package's unzipped directory into a stack of web view fragments. A
 * background request then asks a server whether the package is offline or needs an update. An
 * update is downloaded and unzipped over the same directory, and the first page is reloaded. Pages
 * sit as fragments in container id 3 and are popped by pageGoBack, reloadMinProgram or onDestroy,
 * each removal reporting a leave_page event whose stay time also adds into miniprogramStayTime for
 * the final leave_mini_program report. Lifecycle events go out as local broadcasts, and activity
 * results, permission results and context menus go to the top fragment.
 */
package com.tencent.slugsdk.minprogram;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.tencent.slugsdk.config.SlugConfig;
import com.tencent.slugsdk.util.SlugDevice;
import com.tencent.slugsdk.util.SlugException;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugNetWork;
import com.tencent.slugsdk.util.SlugNotchScreen;
import com.tencent.slugsdk.util.SlugUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class SlugMiniProgramActivity extends FragmentActivity {
    /**
     * Tag used by every log line written by this activity and by its anonymous callbacks.
     */
    private static final String TAG = "SlugMiniProgramActivity" + SlugMiniProgramActivity.class.getSimpleName();
    /**
     * Set by initSlugConfig once the shared config has been created and its login info loaded, so
     * later calls such as the one in onConfigurationChanged do nothing. If either call throws, it
     * stays false and the next call tries again.
     */
    private boolean initedConfig = false;
    /**
     * Self reference so the anonymous callbacks and runnables below can reach the activity
     * directly.
     */
    private SlugMiniProgramActivity activity = this;
    /**
     * Package id taken from the authority of the launch URL. onCreate finishes the activity unless
     * it has only lowercase letters and digits. It names the package directory and is sent in
     * every report.
     */
    public String miniProgramAppid;
    /**
     * Path part of the launch URL. An empty path or "/" selects the entry page named in the
     * package config, and any other path is resolved under the package directory.
     */
    private String miniProgramPagePath;
    public MinProgramDialog dialog;
    /**
     * Parsed package config, read for entry, navigationBarHide, navigationBarColor and
     * deviceOrientation. It is replaced after a successful download.
     */
    public JSONObject configJson;
    /**
     * Either empty, or "?" followed by a whole query string URL-encoded as a single value. It is
     * appended to local page URLs.
     */
    private String miniProgramParams = "";
    /**
     * True when the package directory already existed at start. It decides whether network, unpack
     * and parse failures end the activity (no package) or are only logged while the page already
     * loaded stays.
     */
    private boolean hasLocalZipFile = false;
    private MenuCloseButton menuCloseButton;
    private MinProgramMenuPanel menuPanel;
    private OrientationEventListener orientationListener;
    private RelativeLayout miniProgramWrapLayout;
    private RelativeLayout fragmentWrapLayout;
    /**
     * Launch URL. It is also written to the saved state so that a recreated activity can restore
     * it when its intent carries none.
     */
    private String homePage;
    /**
     * Bottom page of the stack. pageGoBack and reloadMinProgram never remove it, and it is
     * reloaded in place on relaunch and after an update.
     */
    private SlugWebViewFragment firstFragment;
    /**
     * Keys of the per-package record kept through MinProgramUtil. version is sent to the server,
     * and time and count are rewritten whenever the server check or a download succeeds.
     */
    private final String FIELD_VERSION = "version";
    private final String FIELD_TIME = "time";
    private final String FIELD_COUNT = "count";
    /**
     * Prefix of the local page URLs built in onCreate and after a download.
     */
    private final String SCHEME_FILE = "file://";
    /**
     * Version returned by the server when an update is needed. It is stored in the package record
     * only after the download unpacks and its config parses.
     */
    private String curProgramVersion = "";
    public JSONObject curProgramGlobalData = new JSONObject();
    /**
     * Sum of the main stay times of every page removed so far by going back, relaunching or
     * destroying. It is sent as stay_duration in the leave_mini_program report.
     */
    private long miniprogramStayTime =0;

    @Override
    @SuppressLint("ResourceType")
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            SlugLog.i(TAG,"onCreate fn");
            Intent intent = getIntent();
            // A missing intent or URL ends the activity before any view is built.
            if(intent == null){
                SlugLog.e(TAG, "onCreate: intent is null");
                activity.finish();
                return;
            }

            homePage = intent.getStringExtra("url");
            if(homePage == null && savedInstanceState != null){
                //intent中没有url时从保存的状态中恢复
                homePage = savedInstanceState.getString("url");
            }
            // Checked after the saved-state fallback, so a URL from either source is enough.
            if(SlugUtil.strIsEmpty(homePage)){
                SlugLog.e(TAG, "homePage is null");
                activity.finish();
                return;
            }
            SlugLog.i(TAG,"homePage:"+homePage);
            // Decides whether the intent's extras are copied into the shared config below. It also
            // decides whether page parameters come from openPageInitParams instead of the URL
            // query.
            boolean openIngame = intent.getBooleanExtra("openIngame",false);
            try {
                SlugLog.i(TAG,"start SlugMiniProgramActivity loading openIngame:"+openIngame);
                // Root layout (id 2) holds the fragment container (id 3) and then a centred 60dp
                // loading view above it. Id 3 must stay equal to the container id used when the
                // first fragment is added.
                miniProgramWrapLayout = new RelativeLayout(this);
                RelativeLayout.LayoutParams rllp_miniProgramWrap = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
                miniProgramWrapLayout.setId(2);
                fragmentWrapLayout = new RelativeLayout(this);
                fragmentWrapLayout.setId(3);
                miniProgramWrapLayout.addView(fragmentWrapLayout, rllp_miniProgramWrap);

                LoadingView loadingView = new LoadingView(activity);
                RelativeLayout.LayoutParams rllp_loadingView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rllp_loadingView.width =SlugUtil.densityPx(activity,60);
                rllp_loadingView.height =SlugUtil.densityPx(activity,60);
                rllp_loadingView.addRule(RelativeLayout.CENTER_IN_PARENT);
                miniProgramWrapLayout.addView(loadingView,rllp_loadingView);
                // LoadingView is driven through static calls. It is cancelled when the server
                // reports no update or an offline app, and destroyed in onDestroy.
                LoadingView.start();

                setContentView(miniProgramWrapLayout,rllp_miniProgramWrap);

                SlugUtil.setSystemUiFullScreen(activity);
                // Needs miniProgramWrapLayout to exist, because the button is added into it and
                // positioned through the layout params it receives there.
                addMenuCloseButton();
                // Created before any alert path below uses it; if this block throws before
                // reaching here, later alerts have no dialog.
                dialog = new MinProgramDialog(activity,miniProgramWrapLayout);
            } catch (Exception e) {
                SlugLog.e(TAG, e);
            }

            try {
                // Config failures are only logged and start-up continues; the instance is
                // null-checked right after.
                initSlugConfig();
            } catch (Exception e) {
                SlugLog.e(TAG, e.getMessage());
            }

            SlugConfig config = SlugConfig.getInstance();
            // Extras are copied only when the page is opened in game and a config exists;
            // otherwise the config keeps whatever values it already holds.
            if(config == null || !openIngame){
                SlugLog.i(TAG,"instance is null ? , openIngame:"+openIngame);
            }else{
                // Kept in MinProgramConfig statics, so they outlive this activity;
                // openPageInitParams feeds the page parameters below and msdkLoginInfo is appended
                // to remote pages in reloadMinProgram.
                MinProgramConfig.openPageInitParams = intent.getStringExtra("openPageInitParams");
                MinProgramConfig.msdkLoginInfo = intent.getStringExtra("msdkLoginInfo");
                config.setQqAppId(intent.getStringExtra("qqAppid"));
                config.setWxAppId(intent.getStringExtra("wxAppid"));
                config.setInitedService(intent.getBooleanExtra("initedService", false));
                config.setOpenId(intent.getStringExtra("openid"));
                config.setLoginPlatformType(intent.getIntExtra("platform", 0));

                //屏幕方向：优先使用url中的ingameorient参数
                int defaultOrient = 0;
                // Example: a launch URL with ingameorient=2 gives 2 (sensor portrait) whatever the
                // extra says. With no such parameter the supportedOrientations extra is used,
                // defaulting to 3 (sensor, any rotation). A non-numeric value makes parseInt
                // throw, and the outer catch then finishes the activity.
                String orient = Uri.parse(homePage).getQueryParameter("ingameorient");
                if (SlugUtil.strNotEmpty(orient)) {
                    defaultOrient = Integer.parseInt(orient);
                } else {
                    defaultOrient = intent.getIntExtra("supportedOrientations", 3);
                }
                config.setDefaultOrientation(defaultOrient);

                //webview的背景颜色
                try {
                    String backgroundColor = intent.getStringExtra("webviewBackground");
                    if (SlugUtil.strNotEmpty(backgroundColor)) {
                        SlugLog.i(TAG, "webviewBackground:" + backgroundColor);
                        // An unparsable colour only skips this step, because the surrounding try
                        // catches it on its own.
                        config.setBackgroundColor(SlugUtil.HextoColor(backgroundColor));
                    }else{
                        SlugLog.i(TAG, "use default webviewBackground");
                        config.setBackgroundColor(config.getDefaultBackgroundColor());
                    }
                } catch (Exception e) {
                    SlugLog.e(TAG, e);
                }

                //退出时跳转的游戏类
                String className = intent.getStringExtra("className");
                boolean sendMsg = intent.getBooleanExtra("finishShouldSendMsgToGame",false);
                // initJumpClass stores nothing for an empty class name, so finish then plays the
                // exit animation instead of starting a class.
                initJumpClass(className,sendMsg);

                //设置屏幕常亮
                try {
                    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Exception e) {
                    SlugLog.e(TAG, e);
                }

                // WebView does not accept a data directory suffix once a WebView exists in the
                // process, which is why this runs before the first fragment is built below.
                setWebviewDataDirectory();
            }
            if(config != null) {
                // The first orientation request uses the config default. A deviceOrientation in
                // the package config overrides it further down.
                intiOrientation("" + config.getDefaultOrientation());
            }

            Uri uri = Uri.parse(homePage);
            miniProgramAppid = uri.getAuthority();
            // Example: authority abc123 with path /pages/index gives appid abc123 and path
            // /pages/index. Uppercase letters, dashes or an empty authority fail the pattern and
            // end the activity.
            String regEx = "^[0-9a-z]+$";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(miniProgramAppid);
            if (!m.matches()) {
                SlugLog.e(TAG, "appId 错误，appId：" + miniProgramAppid);
                activity.finish();
                return;
            }


            miniProgramPagePath = uri.getPath();
            SlugLog.i(TAG, "appid: " + miniProgramAppid + ",path：" + miniProgramPagePath);
            // Example: query a=1&b=2 becomes ?a%3D1%26b%3D2, one encoded value rather than
            // separate parameters. In game the URL query is ignored and openPageInitParams is
            // encoded the same way, or nothing is added when it is empty.
            if(openIngame){
                if(SlugUtil.strNotEmpty(MinProgramConfig.openPageInitParams)){
                    miniProgramParams = "?"+ URLEncoder.encode(MinProgramConfig.openPageInitParams,"Utf-8");
                }
                SlugLog.i(TAG,"openIngame miniProgramParams:"+miniProgramParams);

            }
            else if(SlugUtil.strNotEmpty(uri.getQuery()))
            {
                miniProgramParams = "?"+URLEncoder.encode(uri.getQuery(),"Utf-8");
                SlugLog.i(TAG,"miniProgramParams:"+miniProgramParams);
            }
            SlugLog.i(TAG,"msdkLoginInfo is empty:"+ SlugUtil.strIsEmpty(MinProgramConfig.msdkLoginInfo));
            SlugLog.i(TAG,"openPageInitParams:"+ MinProgramConfig.openPageInitParams);

            // Stored in a static so reloadMinProgram and the download path build the same base.
            // The package directory is that base plus the appid, and its existence alone sets
            // hasLocalZipFile.
            MinProgramConfig.localminiprogramDir = SlugUtil.getLocalDownLoadFilePath(this) + "miniprogramZip";
            String curMiniProgramDir = MinProgramConfig.localminiprogramDir + File.separator + miniProgramAppid;
            File dicFile = new File(curMiniProgramDir);
            hasLocalZipFile = dicFile.exists();
            SlugLog.i(TAG,"hasLocalZipFile:"+hasLocalZipFile);

            // Stays about:blank when there is no usable local package, so the screen remains empty
            // until a download finishes and reloads firstFragment.
            String webviewLoadPageUrl = "about:blank";
            if(hasLocalZipFile){
                configJson = MinProgramUtil.parseConfig(activity, miniProgramAppid);
                if(configJson != null){
                    SlugLog.i(TAG, "miniProgramPagePath:"+ miniProgramPagePath);
                    //设置导航栏
                    setNavigatorStyle(configJson);
                    String deviceOrientation = "";
                    // Values are the ones intiOrientation accepts, such as "portrait", "auto", "2"
                    // or "3". Anything else gives landscape.
                    if(configJson.has("deviceOrientation")){
                        deviceOrientation = configJson.getString("deviceOrientation");
                    }
                    if(SlugUtil.strNotEmpty(deviceOrientation)){
                        intiOrientation(deviceOrientation);
                    }

                    String localFilePage = null;
                    // Example: with package directory D and entry "index", path "/" gives
                    // D/index.html, and path "/pages/list" gives D/pages/list.html. The .html test
                    // searches the whole string, so a path that already contains .html is left
                    // unchanged.
                    if("".equals(miniProgramPagePath) || miniProgramPagePath.equals("/"))
                    {
                        localFilePage = curMiniProgramDir + File.separator + configJson.getString("entry") + ".html";
                    }
                    else {
                        localFilePage = curMiniProgramDir + miniProgramPagePath;
                    }
                    if(localFilePage.indexOf(".html")==-1){
                        localFilePage += ".html";
                    }
                    webviewLoadPageUrl = SCHEME_FILE+localFilePage + miniProgramParams;
                    SlugLog.i(TAG,"load page url:"+webviewLoadPageUrl);
                    java.io.File destMiniProgramFile = new java.io.File(localFilePage);
                    // The canonical check rejects paths that climb out of the package directory,
                    // such as /../other. Returning here skips the fragment, the server check, the
                    // orientation listener and the visit report, so only the alert remains.
                    if(!destMiniProgramFile.exists() || !isInsideDir(curMiniProgramDir, localFilePage)){
                        SlugLog.e(TAG,"页面打开失败");
                        dialog.alert("提示", "页面加载失败", new MinProgramDialog.dialogAlertCallback() {
                            @Override
                            public void callback() {

                            }
                        });
                        return;
                    }


                }else{
                    // A directory without a readable config is handled like a missing package: the
                    // stored record is removed before the server check reads it, and about:blank
                    // is loaded.
                    SlugLog.e(TAG, "miniProgramPageConfig is null");
                    MinProgramUtil.deleteLocalMiniProgramInfo(activity,miniProgramAppid);
                    SlugLog.i(TAG,"deleteLocalMiniProgramInfo:"+miniProgramAppid);
                }
            }else{
                MinProgramUtil.deleteLocalMiniProgramInfo(activity,miniProgramAppid);
                SlugLog.i(TAG,"deleteLocalMiniProgramInfo:"+miniProgramAppid);
            }

            // The first fragment gets its page URL through init before it is placed into container
            // 3 under the tag firstFragmentTag.
            firstFragment = new SlugWebViewFragment();
            firstFragment.init(activity,webviewLoadPageUrl);
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            // On recreation the fragment manager brings back the old fragments. Removing them in
            // the same transaction leaves only the new first fragment in the container.
            if (savedInstanceState != null) {
                for (Object restored : getValidFragments()) {
                    transaction.remove((Fragment) restored);
                }
            }
            transaction.add(3, firstFragment, "firstFragmentTag");
            transaction.commit();

            // A true localZip skips the server check, so no offline check, no update and no record
            // refresh happens for this launch.
            boolean isLocalZip = intent.getBooleanExtra("localZip",false);
            if(!isLocalZip){
                getMiniProgramInfo();
            }

            // Runs after every orientation request above, because the listener is only created
            // when the requested orientation is SCREEN_ORIENTATION_SENSOR.
            intiOrientationListener();

            try {
                SlugLog.i(TAG,"start report open minprogram");
                // Visit report as a one-item array. It holds the time in seconds, a device string
                // of brand|model|system version, scene and from URL-encoded (empty when absent),
                // the launch path, the network type, and the host IP only when not on wifi. A
                // failure here is logged and does not affect the page.
                JSONArray paraArray = new JSONArray();
                JSONObject para = new JSONObject();
                String buildVerssion= SlugDevice.getDeviceBrand();
                String model = SlugDevice.getDeviceModel();
                String sysVersion = SlugDevice.getSystemVersion();
                boolean isWifi = SlugNetWork.getNetworkType(activity).toLowerCase().equals("wifi") ;
                String scene = uri.getQueryParameter("scene");
                if (SlugUtil.strIsEmpty(scene))
                    scene = "";
                else
                    scene =  URLEncoder.encode(scene,"Utf-8");
                String from = uri.getQueryParameter("from");
                if (SlugUtil.strIsEmpty(from))
                    from = "";
                else
                    from =  URLEncoder.encode(from,"Utf-8");
                para.put("appid",activity.miniProgramAppid);
                para.put("event","visit_mini_program");
                para.put("time", System.currentTimeMillis()/1000);
                para.put("device", "Android" + "|" + buildVerssion + "|" + model + "|" + sysVersion);
                para.put("scene",scene);
                para.put("from",from);
                para.put("page",uri.getPath());
                para.put("ip",isWifi?"":SlugUtil.getHostIp());
                para.put("network_type", SlugNetWork.getNetworkType(activity).toLowerCase());
                paraArray.put(0,para);
                MinProgramReport.report(paraArray,activity);
            } catch (Exception e) {
                SlugLog.e(TAG,e);
            }



        }catch (Exception e){
            // Any exception not caught closer to its source ends the activity.
            SlugLog.e(TAG,"onCreate error:"+e.getMessage());
            finish();
        }
    }

    /**
     * Removes every page above firstFragment in one transaction, reporting each as leave_page,
     * then reloads firstFragment. An empty relaunchUrl reloads the current web view and rechecks
     * the server. A URL starting with https in any case loads that remote page with the login info
     * appended. Anything else is resolved as a path inside the package directory.
     */
    public void reloadMinProgram(String relaunchUrl) {
        try {
            SlugLog.i(TAG, "start reloadMinProgram");
            LoadingView.start();
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            List<SlugWebViewFragment> validFragment = getValidFragments();
            int validSize = validFragment.size();
            SlugLog.i(TAG,"fragment size:"+validSize);
            if (validSize > 1) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                JSONArray paraArray = new JSONArray();
                long pageCurrentTime = System.currentTimeMillis()/1000;
                long uptimeMillis = SystemClock.uptimeMillis();
                // Walks from the top down to index 1, so index 0, the first fragment, is kept.
                for (int i = validSize-1; i > 0;i--){
                    if(validFragment.get(i) != null){
                        SlugWebViewFragment curFragment = validFragment.get(i);
                        String path = curFragment.getPagePath();
                        long pageShowStartTime = curFragment.pageShowStartTime;
                        long pageStayTime= curFragment.pageStayTime;
                        long replacePageStayTime = curFragment.replacePageStayTime;
                        boolean isReplace = curFragment.isReplacePage;
                        transaction.remove(curFragment);
                        JSONObject para = new JSONObject();
                        // Example: a page shown at uptime 10000, now 25000, with 3000 stored stay
                        // gives stayTime 15000 and mainStayTime 18000. A replacement page with
                        // replacePageStayTime 2000 reports 17000, while only mainStayTime feeds
                        // the total. A page not currently shown (start time 0) contributes only
                        // its stored times.
                        long stayTime = pageShowStartTime == 0? 0:(uptimeMillis - pageShowStartTime);
                        long mainStayTime = stayTime+pageStayTime;
                        miniprogramStayTime += mainStayTime;

                        long replaceStayTime = pageShowStartTime == 0? replacePageStayTime:(uptimeMillis - pageShowStartTime+replacePageStayTime);
                        long value = isReplace ?replaceStayTime:mainStayTime;
                        para.put("appid",activity.miniProgramAppid);
                        para.put("event","leave_page");
                        para.put("time",pageCurrentTime);
                        para.put("page", path);
                        para.put("stay_duration",value);
                        paraArray.put(para);
                    }
                }
                // All removals commit together, and the collected leave_page entries are sent
                // afterwards as one report.
                transaction.commit();

                MinProgramReport.report(paraArray, activity);
            }
            if (firstFragment != null) {
                // Reset before the branch so that only the https case marks the page as remote.
                firstFragment.isCDNPage = false;
                if(SlugUtil.strIsEmpty(relaunchUrl)){
                    firstFragment.getWebView().reload();
                    getMiniProgramInfo();
                }
                else if(relaunchUrl.toLowerCase().startsWith("https")) {//是否加载cdn页面
                    firstFragment.isCDNPage = true;
                    // The separator depends on whether the URL already has a query anywhere.
                    // Example: a URL with query a=1 and fragment top becomes scheme:...?a=1&, then
                    // the login info, then #top. The fragment is split off by
                    // getEncodedSchemeSpecificPart and added back after the appended text.
                    String openId=relaunchUrl.indexOf("?")>-1 ? "&" : "?";
                    Uri uri = Uri.parse(relaunchUrl);
                    String url = uri.getScheme() + ":" + uri.getEncodedSchemeSpecificPart()+ openId + MinProgramConfig.msdkLoginInfo;
                    String uriHash = uri.getEncodedFragment();
                    if(SlugUtil.strNotEmpty(uriHash))
                        url += "#" + uriHash;
                    firstFragment.webViewLoadPage(url);
                } else {
                    Uri uri = Uri.parse(relaunchUrl);
                    String uriQuery = uri.getEncodedQuery();
                    String uriPath = uri.getPath();
                    String localfilePath = MinProgramConfig.localminiprogramDir + File.separator + miniProgramAppid + File.separator + uriPath;
                    if(!isInsideDir(MinProgramConfig.localminiprogramDir + File.separator + miniProgramAppid, localfilePath))
                    {
                        SlugLog.e(TAG,"页面加载失败");
                        activity.dialog.alert("提示", "页面加载失败", new MinProgramDialog.dialogAlertCallback() {
                            @Override
                            public void callback() {

                            }
                        });
                        return;
                    }
                    if(localfilePath.indexOf(".html") == -1)
                    {
                        localfilePath += ".html";
                    }
                    java.io.File destMiniProgramFile = new java.io.File(localfilePath);
                    if(!destMiniProgramFile.exists())
                    {
                        SlugLog.e(TAG,"页面加载失败");
                        activity.dialog.alert("提示", "页面加载失败", new MinProgramDialog.dialogAlertCallback() {
                            @Override
                            public void callback() {

                            }
                        });
                        return;
                    }

                    if (SlugUtil.strNotEmpty(uriQuery)) {
                        localfilePath += "?" + uriQuery;
                    }
                    firstFragment.webViewLoadPage(localfilePath);
                }
            } else {
                SlugLog.e(TAG, "firstFragment is null");
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * True when path, after getCanonicalPath resolves .. and links, equals baseDir or lies under
     * it. The separator in the prefix test keeps a sibling such as /d/abc2 from passing for base
     * /d/abc. An IOException counts as outside.
     */
    private boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            SlugLog.e(TAG, e);
            return false;
        }
    }

    /**
     * Hides the menu/close button when navigationBarHide is true. Otherwise it shows the button
     * with style 2 for navigationBarColor "black" and style 1 for any other or missing value. It
     * needs the button from addMenuCloseButton; a null button throws and is only logged.
     */
    private void setNavigatorStyle(JSONObject jsonObject) {
        try {
            SlugLog.i(TAG,"start setNavigatorStyle config:"+jsonObject);
            if(jsonObject != null && jsonObject.has("navigationBarHide") && jsonObject.getBoolean("navigationBarHide")){
                menuCloseButton.setVisibility(View.GONE);
            }else{
                menuCloseButton.setVisibility(View.VISIBLE);
                if(jsonObject != null && jsonObject.has("navigationBarColor") && jsonObject.getString("navigationBarColor").equals("black")){
                    menuCloseButton.setStyle(2);
                }else{
                    menuCloseButton.setStyle(1);
                }
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void addMenuCloseButton() {
        try {
            SlugLog.i(TAG,"start addMenuCloseButton");
            menuCloseButton = new MenuCloseButton(activity, new MenuCloseButton.Callback() {
                @Override
                public void menuButtonClick(View v) {
                    try {
                        SlugLog.i(TAG,"start menuButtonClick");
                        if (menuPanel == null) {
                            menuPanel = new MinProgramMenuPanel(activity);
                            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
                            miniProgramWrapLayout.addView(menuPanel,rllp);
                        } else {
                            menuPanel.show();
                        }
                    } catch (Exception e) {
                        SlugLog.e(TAG, e);
                    }

                }

                @Override
                public void closeButtonClick(View v) {
                    try {
                        SlugLog.i(TAG,"start closeButtonClick");
                        activity.finish();
                    } catch (Exception e) {
                        SlugLog.e(TAG, e);
                    }
                }
            });
            RelativeLayout.LayoutParams rllp_menuCloseButton = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rllp_menuCloseButton.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rllp_menuCloseButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            miniProgramWrapLayout.addView(menuCloseButton, rllp_menuCloseButton);
            // Runs after addView because it edits the layout params the root layout assigned to
            // the button.
            setMenuCloseButtonStyle(activity);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }

    }

    /**
     * Sets a 14dp right margin and a 12dp top margin, adding the notch height in portrait only.
     * Example: at density 3, 12dp is 36px, so with an 80px notch the top margin is 116px in
     * portrait and 36px in landscape. onConfigurationChanged calls it again so a rotation updates
     * it.
     */
    private void setMenuCloseButtonStyle(Activity activity) {
        try {
            SlugLog.i(TAG,"start setMenuCloseButtonStyle");
            int notchHeight = 0;
            if (SlugNotchScreen.isNotchScreen(activity)) {
                notchHeight = SlugNotchScreen.getNotchHeight(activity);
            }
            RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) menuCloseButton.getLayoutParams();
            rllp.rightMargin = SlugUtil.densityPx(activity, 14);
            int orientation = activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                rllp.topMargin = SlugUtil.densityPx(activity, 12);
            } else {
                rllp.topMargin = SlugUtil.densityPx(activity, 12) + notchHeight;
            }
            menuCloseButton.setLayoutParams(rllp);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * The top of the stack is the last entry of getValidFragments, which keeps the fragment
     * manager's order. It returns null when there are no fragments or the lookup fails, and
     * callers check for null.
     */
    public SlugWebViewFragment getTopFragment() {
        SlugWebViewFragment topFragment = null;
        try {
            SlugLog.i(TAG,"start getTopFragment");
            List<SlugWebViewFragment> validFragment = getValidFragments();
            int validSize = validFragment.size();
            if (validSize >= 1) {
                topFragment = validFragment.get(validSize - 1);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }

        return topFragment;
    }

    /**
     * Snapshot of the fragment manager's non-null fragments, in its order. It returns an empty
     * list instead of null. Callers treat every entry as a SlugWebViewFragment, so only such
     * fragments should be added to this activity.
     */
    public List getValidFragments(){
        List validFragment = new ArrayList<>();
        try {
            SlugLog.i(TAG,"start getValidFragments");
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            List fragments = fragmentManager.getFragments();
            if(fragments == null)
            {
                SlugLog.i(TAG,"fragments:"+fragments);
                return validFragment;
            }
            int size = fragments.size();
            SlugLog.i(TAG,"getValidFragments size:"+size);
            for (int i = 0; i < size; i++) {
                if(fragments.get(i) != null){
                    validFragment.add(fragments.get(i));
                }
                SlugLog.i(TAG,"curFragment:"+fragments.get(i));
            }

            SlugLog.i(TAG,"getValidFragments validSize:"+validFragment.size());
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }

        return validFragment;
    }

    /**
     * 初始化屏幕方向
     */
    private void intiOrientation(String orientation) {
        // Example: "2" or "portrait" gives sensor portrait, "3" or "auto" gives sensor with any
        // rotation, and any other value such as "1" or "landscape" gives sensor landscape. An
        // empty value falls back to the config default; if there is no config, the throw is only
        // logged.
        try {
            String activityOrient = orientation;
            if (SlugUtil.strIsEmpty(activityOrient))
                activityOrient = SlugConfig.getInstance().getDefaultOrientation() + "";
            SlugLog.i(TAG, "activityOrient:" + activityOrient);
            switch (activityOrient) {
                case "2":
                case "portrait":
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    break;
                case "3":
                case "auto":
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    break;
                default:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
            }
        } catch (Exception e) {
            SlugLog.e(TAG, "intiOrientation ERROR:" + e.getMessage());
        }
    }

    /**
     * 保存退出时跳转的类名
     */
    private void initJumpClass(String className,boolean sendMsg) {
        try {
            SlugLog.i(TAG,"start initJumpClass className:"+className);
            // An empty class name returns before anything is stored, so sendMsg is ignored too and
            // any earlier values stay in the config.
            if(SlugUtil.strIsEmpty(className))
                return;
            SlugConfig.getInstance().setJumpClassName(className);
            SlugConfig.getInstance().setFinishShouldSendMsgToGame(sendMsg);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * Created only when the requested orientation is plain sensor ("3" or "auto"). Readings run
     * from 0 to 359 degrees, and -1 (no reading, for example when the device lies flat) is
     * ignored.
     */
    private void intiOrientationListener(){
        try {
            if(activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR){
                orientationListener = new OrientationEventListener(activity) {
                    private boolean enterLandscape = false;
                    @Override
                    public void onOrientationChanged(int orientation) {
                        if (orientation >= 0) {
                            // Example: 80 to 100 or 260 to 280, exclusive, counts as landscape and
                            // broadcasts "0" on every such reading. Readings of 0 to 9, 351 to 359
                            // and 171 to 189 count as upright and broadcast "1" once after
                            // landscape. Other angles such as 45 or 200 change nothing.
                            if ((orientation <= 350 && orientation >= 10 )&& (orientation <= 170 || orientation>=190)) {
                                if((orientation> 80 && orientation < 100) || (orientation>260 && orientation<280)) {
                                    enterLandscape = true;
                                    SlugUtil.sendLocalBroadcast("onOrientationChanged",activity,"0");
                                }
                            } else {
                                if(enterLandscape) {
                                    enterLandscape = false;
                                    SlugLog.i(TAG, "orienChanged SCREEN_ORIENTATION_PORTRAIT");
                                    SlugUtil.sendLocalBroadcast("onOrientationChanged",activity,"1");
                                }
                            }
                        }
                    }
                } ;
                // Enabled only when a sensor can report orientation; onDestroy disables it under
                // the same condition.
                if (orientationListener.canDetectOrientation()) {
                    orientationListener.enable();
                } else {
                    orientationListener.disable();
                }
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }


    /**
     * 在ingame webview进程中为WebView设置独立的数据目录
     */
    @TargetApi(Build.VERSION_CODES.P)
    private void setWebviewDataDirectory() {
        // From API 28 two processes of one app may not share a WebView data directory. Only in a
        // process whose name contains the marker string is the suffix set, so that process keeps
        // its own directory; a throw is logged.
        try {
            if (Build.VERSION.SDK_INT >= 28)
            {
                String processName = Application.getProcessName();
                if (processName.contains("slugsdk_ingame_webview")) {
                    try {
                        WebView.setDataDirectorySuffix("slugsdk_ingame_webview");
                        SlugLog.i(TAG, "setDataDirectorySuffix");
                    } catch (Exception e) {
                        SlugLog.e(TAG, e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            SlugLog.i(TAG,"onSaveInstanceState fn");
            super.onSaveInstanceState(outState);
            if(outState != null){
                outState.putString("url",homePage);
            }else{
                SlugLog.e(TAG,"onSaveInstanceState error "+"savedInstanceState is null");
            }
        }catch (Exception e) {
            SlugLog.e(TAG,"onSaveInstanceState error "+e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        // Results go only to the top page's chrome client; lower pages receive nothing from here.
        try {
            SlugLog.i(TAG,"onActivityResult fn");
            SlugWebViewFragment topFragment = getTopFragment();
            if (topFragment != null) {
                SlugWebChromeClient chromeClient = topFragment.getChromeClient();
                if (chromeClient != null) {
                    chromeClient.onActivityResult(requestCode, resultCode, intent);
                } else {
                    SlugLog.e(TAG, "chromeClient is null");
                }
            } else {
                SlugLog.e(TAG, "getTopFragment is null");
            }
        }catch (Exception e) {
            SlugLog.e(TAG,"onActivityResult error "+e.getMessage());
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The super call fills the default menu first, then the top page's web view adds its own
        // entries.
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            SlugLog.i(TAG,"onCreateContextMenu fn");
            SlugWebViewFragment topFragment = getTopFragment();
            if (topFragment != null) {
                SlugWebView webView = topFragment.getWebView();
                if (webView != null) {
                    webView.onCreateContextMenu(menu, v, menuInfo);
                } else {
                    SlugLog.e(TAG, "webView is null");
                }
            } else {
                SlugLog.e(TAG, "getTopFragment is null");
            }
        }catch (Exception e) {
            SlugLog.e(TAG,"onCreateContextMenu error "+e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go only to the top page's web view, and super is not called.
        try {
            SlugLog.i(TAG,"onRequestPermissionsResult fn");
            SlugWebViewFragment topFragment = getTopFragment();
            if (topFragment != null) {
                SlugWebView webView = topFragment.getWebView();
                if (webView != null) {
                    webView.onRequestPermissionsResult(requestCode,permissions,grantResults);
                } else {
                    SlugLog.e(TAG, "webView is null");
                }
            } else {
                SlugLog.e(TAG, "getTopFragment is null");
            }
        }catch (Exception e) {
            SlugLog.e(TAG,"onRequestPermissionsResult error "+e.getMessage());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // initSlugConfig only does work here if it failed earlier, since a success sets
        // initedConfig. After it, the button is repositioned for the new orientation and a visible
        // menu panel is restyled.
        super.onConfigurationChanged(newConfig);
        try {
            SlugLog.i(TAG,"onConfigurationChanged");
            try {
                initSlugConfig();
            } catch (Exception e) {
                SlugLog.e(TAG, e.getMessage());
            }
            setMenuCloseButtonStyle(activity);
            if (menuPanel != null && menuPanel.getVisibility() == View.VISIBLE) {
                menuPanel.setOrientationStyle(activity);
            }
        } catch (Exception e) {
            SlugLog.e(TAG,"onConfigurationChanged error "+e.getMessage());
        }

    }

    /**
     * Pops delta pages in one animated transaction, reports leave_page for each, and tells the
     * newly exposed page it is on top. With one page or none, the activity finishes instead.
     */
    public void pageGoBack(int delta) {
        try {
            SlugLog.i(TAG,"start pageGoBack delta:"+delta);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            List<SlugWebViewFragment> validFragment = getValidFragments();
            int validSize = validFragment.size();
            SlugLog.i(TAG,"pageGoBack validSize:"+validSize);
            if (validSize > 1) {
                Resources resources = activity.getResources();
                String packageName = activity.getPackageName();
                int translate_in = resources.getIdentifier("slugsdk_translate_in", "anim", packageName);
                int translate_out = resources.getIdentifier("slugsdk_translate_out", "anim", packageName);
                // The clamp keeps the first page. Example: with 4 pages and delta 5, delta becomes
                // 3 and indexes 3, 2 and 1 are removed, then index 0 gets
                // computedTopFragmentLogic. A delta of 0 or less removes nothing and commits an
                // empty transaction and an empty report.
                if (delta >= validSize) {
                    delta = validSize - 1;
                }
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // getIdentifier returns 0 for a missing animation resource, and 0 here means no
                // animation.
                transaction.setCustomAnimations(translate_in, translate_out);
                JSONArray paraArray = new JSONArray();
                long pageCurrentTime = System.currentTimeMillis()/1000;
                long uptimeMillis = SystemClock.uptimeMillis();
                for (int i = validSize - 1; i >= validSize - delta; i--) {
                    SlugWebViewFragment curFragment = validFragment.get(i);
                    SlugWebViewFragment nextFragment = validFragment.get(i - 1);
                    String path = curFragment.getPagePath();
                    long pageShowStartTime = curFragment.pageShowStartTime;
                    long pageStayTime= curFragment.pageStayTime;
                    long replacePageStayTime = curFragment.replacePageStayTime;
                    boolean isReplace = curFragment.isReplacePage;
                    transaction.remove(curFragment);
                    // Only the lower neighbour of the last page removed becomes the new top, so
                    // only it is notified.
                    if (i == validSize - delta) {
                        nextFragment.computedTopFragmentLogic(false, true);
                    }

                    JSONObject para = new JSONObject();
                    long stayTime = pageShowStartTime == 0? 0:(uptimeMillis - pageShowStartTime);
                    long mainStayTime = stayTime+pageStayTime;
                    miniprogramStayTime += mainStayTime;

                    long replaceStayTime = pageShowStartTime == 0? replacePageStayTime:(uptimeMillis - pageShowStartTime+replacePageStayTime);
                    long value = isReplace ?replaceStayTime:mainStayTime;
                    para.put("appid",activity.miniProgramAppid);
                    para.put("event","leave_page");
                    para.put("time",pageCurrentTime);
                    para.put("page", path);
                    para.put("stay_duration",value);
                    paraArray.put(para);
                }
                transaction.commit();

                MinProgramReport.report(paraArray, activity);
            } else {
                activity.finish();
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            SlugLog.i(TAG,"onBackPressed fn");
            pageGoBack(1);
            SlugUtil.sendLocalBroadcast("onBackPressed",activity);
        } catch (Exception e) {
            SlugLog.e(TAG,"onBackPressed error "+e.getMessage());
        }
    }

    @Override
    public void finish() {
        // super.finish runs first. Then either the saved jump class is started with
        // routeInfo=close, when both a class name and the send flag were set, or the exit
        // animation becomes a slide down. This is reached from many paths, including onCreate
        // failures before any config exists, and every exception here is only logged.
        super.finish();
        try {
            SlugLog.i(TAG,"start finish");
            String className = SlugConfig.getInstance().getJumpClassName();
            if(SlugUtil.strNotEmpty(className) && SlugConfig.getInstance().getFinishShouldSendMsgToGame()){
                SlugLog.i(TAG,"FinishShouldSendMsgToGame!");
                Intent intent = new Intent(activity,Class.forName(className));
                intent.putExtra("routeInfo","close");
                activity.startActivity(intent);
            }else{
                Resources resources = activity.getResources();
                String packageName = activity.getPackageName();
                int translate_down = resources.getIdentifier("slugsdk_translate_down", "anim", packageName);
                overridePendingTransition(0,translate_down);
            }

        } catch (Exception e) {
            SlugLog.e(TAG,e);
        }
    }



    @Override
    protected void onPause() {
        super.onPause();
        try {
            SlugLog.i(TAG,"start onPause");
            // Lifecycle changes are passed to local receivers as broadcasts named after the
            // callback; onStop, onRestart and onDestroy do the same.
            SlugUtil.sendLocalBroadcast("onPause",activity);
        } catch (Exception e) {
            SlugLog.e(TAG,e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            SlugLog.i(TAG,"onStop fn");
            SlugUtil.sendLocalBroadcast("onStop",activity);
        } catch (Exception e) {
            SlugLog.e(TAG,"onStop error "+e.getMessage());
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            SlugLog.i(TAG,"onRestart fn");
            SlugUtil.sendLocalBroadcast("onRestart",activity);
        } catch (Exception e) {
            SlugLog.e(TAG,"onRestart error "+e.getMessage());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onDestroy() {
        try {
            SlugLog.i(TAG,"onDestroy fn");
            SlugUtil.sendLocalBroadcast("onDestroy",activity);
            LoadingView.destroy();
            if (orientationListener != null && orientationListener.canDetectOrientation()) {
                orientationListener.disable();
            }

            List<SlugWebViewFragment> fragments = getValidFragments();
            int size = fragments.size();
            if(size>0){
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                JSONArray paraArray = new JSONArray();
                long pageCurrentTime = System.currentTimeMillis()/1000;
                long uptimeMillis = SystemClock.uptimeMillis();
                for (int i=0;i<size;i++){
                    SlugWebViewFragment slugWebViewFragment = fragments.get(i);
                    JSONObject para = new JSONObject();

                    // Same stay calculation as in reloadMinProgram and pageGoBack, applied to
                    // every page including the first.
                    long stayTime = slugWebViewFragment.pageShowStartTime == 0? 0:(uptimeMillis - slugWebViewFragment.pageShowStartTime);
                    long mainStayTime = stayTime+slugWebViewFragment.pageStayTime;
                    miniprogramStayTime += mainStayTime;

                    long replaceStayTime = slugWebViewFragment.pageShowStartTime == 0? slugWebViewFragment.replacePageStayTime:(uptimeMillis - slugWebViewFragment.pageShowStartTime+slugWebViewFragment.replacePageStayTime);
                    long value = slugWebViewFragment.isReplacePage ?replaceStayTime:mainStayTime;
                    para.put("appid",activity.miniProgramAppid);
                    para.put("event","leave_page");
                    para.put("time",pageCurrentTime);
                    para.put("page", slugWebViewFragment.getPagePath());
                    para.put("stay_duration",value);
                    paraArray.put(i,para);
                    transaction.remove(slugWebViewFragment);
                }
                SlugLog.i(TAG,"fragments.size():"+fragments.size());
                // commitAllowingStateLoss because the state may already be saved, where commit
                // would throw. The commit is only scheduled, so getTopFragment below still sees
                // the pages and returns the last one.
                transaction.commitAllowingStateLoss();

                try{
                    SlugLog.i(TAG,"start report leave minprogram");
                    JSONObject para = new JSONObject();
                    para.put("appid",activity.miniProgramAppid);
                    para.put("event","leave_mini_program");
                    para.put("time", System.currentTimeMillis()/1000);
                    para.put("stay_duration", miniprogramStayTime);
                    // Counts the pages open at destroy, not every page ever visited.
                    para.put("page_depth", size);
                    para.put("page", getTopFragment().getPagePath());
                    paraArray.put(para);
                    MinProgramReport.report(paraArray,activity);
                } catch (Exception e) {
                    SlugLog.e(TAG,e);
                }

            }
        } catch (Exception e) {
            SlugLog.e(TAG,"onDestroy error "+e.getMessage());
        }
        super.onDestroy();
    }

    private void initSlugConfig() {
        try {
            SlugLog.i(TAG,"initSlugConfig");
            // Once per activity instance: the shared config is created from this activity and its
            // login info loaded.
            if(!initedConfig){
                SlugConfig.newSlugConfig(this);
                SlugConfig.getInstance().initMsdkInfo();
                initedConfig = true;
                SlugLog.i(TAG,"initedConfig");
            }
        } catch (Exception e) {
            SlugLog.e(TAG,"activity initSlugConfig error "+e.getMessage());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        //更新当前intent
        setIntent(intent);
        SlugLog.i(TAG,"onNewIntent");
    }

    /**
     * Runs the package check on a new thread with the query built by getParameter. The response
     * leads to offline (alert, delete the package, finish), update (download) or up to date (stop
     * loading, refresh the record). UI work is posted with runOnUiThread.
     */
    private void getMiniProgramInfo(){
        try {
            SlugLog.i(TAG,"start getMiniProgramInfo");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SlugUtil.requestGet(SlugUtil.serverUrl("https://api.miniapp.example/mini_program/api/v1/package"), new SlugUtil.RequestCallback() {
                        @Override
                        public void successCallback(InputStream inputStream) throws IOException,SlugException {
                            InputStreamReader in = null;;
                            BufferedReader reader = null;;
                            try {
                                SlugLog.i(TAG,"start getMiniProgramInfo successCallback");
                                in = new InputStreamReader(inputStream);
                                reader = new BufferedReader(in);
                                StringBuilder data = new StringBuilder();
                                String str;
                                // Lines are joined without separators before being parsed as one
                                // JSON object.
                                while ((str = reader.readLine()) != null) {
                                    data.append(str);
                                }
                                SlugLog.i(TAG, "getMiniProgramInfo data:" + data.toString());
                                JSONObject obj = new JSONObject(data.toString());
                                // A missing code or any code other than 0 counts as failure. With
                                // no local package the user is told and the activity finishes on
                                // confirm; with one, the page already loaded stays.
                                if (obj.has("code") && obj.getInt("code") == 0) {
                                    JSONObject dataObj = obj.getJSONObject("data");
                                    // A missing offline or need_update field throws, and the catch
                                    // below only logs it.
                                    boolean isAppOffline = dataObj.getBoolean("offline");
                                    if(isAppOffline == true){
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                LoadingView.cancel();
                                                activity.dialog.alert("提示", "应用已被禁用", new MinProgramDialog.dialogAlertCallback() {
                                                    @Override
                                                    public void callback() {
                                                        // On confirm, both the package directory and its
                                                        // stored record are removed, so a later start finds
                                                        // no package.
                                                        String miniProgramPath = SlugUtil.getLocalDownLoadFilePath(activity) + "miniprogramZip";
                                                        String videoPath = miniProgramPath + File.separator + miniProgramAppid;
                                                        File videoDir = new File(videoPath);
                                                        if (videoDir.exists()) {
                                                            SlugUtil.deleteFile(videoDir);
                                                        }
                                                        MinProgramUtil.deleteLocalMiniProgramInfo(activity,miniProgramAppid);
                                                        activity.finish();
                                                    }
                                                });
                                            }
                                        });
                                        return;
                                    }
                                    boolean needUpdate = dataObj.getBoolean("need_update");
                                    if (needUpdate) {
                                        // The version waits in a field and is stored only once the
                                        // download unpacks and parses. downloadMiniProgramZip is
                                        // called directly from this callback.
                                        curProgramVersion = dataObj.getString("version");
                                        downloadMiniProgramZip(dataObj.getString("download_url"),miniProgramAppid);
                                        SlugLog.i(TAG,"download miniprogram zip");
                                    } else {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                LoadingView.cancel();
                                            }
                                        });
                                        // Writes time and count without a version.
                                        saveLocalProgramInfo(false);
                                        SlugLog.i(TAG,"use exists miniprogram");
                                    }
                                } else {
                                    if (!hasLocalZipFile) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                activity.dialog.alert("提示", "连接失败，无法获取应用信息", new MinProgramDialog.dialogAlertCallback() {
                                                    @Override
                                                    public void callback() {
                                                        activity.finish();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }
                            }catch (Exception e){
                                SlugLog.e(TAG,e);
                            }finally {
                                // Each close has its own catch, so one failing close does not skip
                                // the others.
                                if (in != null) {
                                    try {
                                        in.close();
                                    } catch (Exception e) {
                                        SlugLog.e(TAG, e);
                                    }
                                }
                                if (reader != null) {
                                    try {
                                        reader.close();
                                    } catch (Exception e) {
                                        SlugLog.e(TAG, e);
                                    }
                                }
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (Exception e) {
                                        SlugLog.e(TAG, e);
                                    }
                                }
                            }
                        }

                        @Override
                        public void failedCallback(String errMessage) {
                            try {
                                SlugLog.i(TAG,"getMiniProgramInfo failedCallback");
                                // A failed request is shown only when there is no local package to
                                // fall back on.
                                if (!hasLocalZipFile) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.dialog.alert("提示", "连接失败，无法获取应用信息", new MinProgramDialog.dialogAlertCallback() {
                                                @Override
                                                public void callback() {
                                                    activity.finish();
                                                }
                                            });
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                SlugLog.e(TAG, e);
                            }
                        }

                        @Override
                        public String getParameter() throws IOException,SlugException {
                            String result = null;
                            try {
                                SlugLog.i(TAG, "start getMiniProgramInfo getParameter");
                                // Builds mp_appid, sdk_version, mp_version and branch pairs, each
                                // followed by "&". mp_version is the stored version, or empty when
                                // none is stored. MinProgramUtil.getRequestParams turns the
                                // builder into the final string, and any error returns null.
                                String version = MinProgramUtil.getLocalMiniProgramInfo(activity, miniProgramAppid, FIELD_VERSION);
                                if (version == null) {
                                    version = "";
                                }
                                StringBuilder params = new StringBuilder();
                                final String split = "&";
                                params.append("mp_appid=").append(miniProgramAppid).append(split);
                                params.append("sdk_version=").append("2.17.2").append(split);
                                params.append("mp_version=").append(version).append(split);
                                params.append("branch=").append("prod").append(split);
                                result = MinProgramUtil.getRequestParams(activity, miniProgramAppid, params);
                            } catch (Exception e) {
                                SlugLog.e(TAG, e);
                            }
                            return result;
                        }
                    });
                }
            }).start();
        }catch (Exception e){
            SlugLog.e(TAG,e);
        }
    }

    /**
     * Downloads the package zip, unpacks it into the package directory, re-reads its config, saves
     * the new version and reloads firstFragment on the UI thread. An empty URL or appid returns
     * with only a log line. Failures end the activity only when no earlier package exists.
     */
    private void downloadMiniProgramZip(final String downloadUrl, final String miniProgramAppid) {
        try {
            SlugLog.i(TAG,"start downloadMiniProgramZip");
            if(SlugUtil.strIsEmpty(downloadUrl) || SlugUtil.strIsEmpty(miniProgramAppid)){
                SlugLog.e(TAG,"downloadMiniProgramZip error zipurl is "+downloadUrl+"; miniProgramAppid:"+miniProgramAppid);
                return;
            }
            SlugUtil.requestGet(downloadUrl, new SlugUtil.RequestCallback() {
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void successCallback(InputStream inputStream) throws IOException,SlugException {
                    ZipInputStream in = null;
                    try{
                        SlugLog.i(TAG,"start get miniprogram zip file successCallback");
                        in = new ZipInputStream(inputStream);
                        String curMiniProgramDir = MinProgramConfig.localminiprogramDir+ File.separator+miniProgramAppid;
                        // If unpacking fails while an older package exists, the page already shown
                        // stays and no new version is stored, so the next check offers the update
                        // again.
                        boolean isSuc = SlugUtil.UnZipFolder(in,curMiniProgramDir);
                        // With no earlier package there is nothing left to show, so the user is
                        // told and the activity finishes on confirm.
                        if (!isSuc && !hasLocalZipFile) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.dialog.alert("提示", "获取应用信息失败", new MinProgramDialog.dialogAlertCallback() {
                                        @Override
                                        public void callback() {
                                            activity.finish();
                                        }
                                    });
                                }
                            });

                            return;
                        }
                        if (!isSuc) {
                            return;
                        }
                        // The config is read again from the freshly unpacked files.
                        // saveLocalProgramInfo(true) stores curProgramVersion only when this parse
                        // succeeds.
                        configJson = MinProgramUtil.parseConfig(activity, miniProgramAppid);

                        if (configJson != null) {
                            //存小程序最新版本信息
                            saveLocalProgramInfo(true);

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        //设置导航栏
                                        setNavigatorStyle(configJson);

                                        String deviceOrientation = "";
                                        if(configJson.has("deviceOrientation")){
                                            deviceOrientation = configJson.getString("deviceOrientation");
                                        }
                                        if(SlugUtil.strNotEmpty(deviceOrientation)){
                                            intiOrientation(deviceOrientation);
                                        }

                                        String localFilePage = null;
                                        // Resolves the page as onCreate does, now under the fresh
                                        // package, and loads it into firstFragment without
                                        // touching the pages above it.
                                        if("".equals(miniProgramPagePath) || miniProgramPagePath.equals("/"))
                                        {
                                            localFilePage = curMiniProgramDir + File.separator + configJson.getString("entry") + ".html";
                                        }
                                        else {
                                            localFilePage = curMiniProgramDir + miniProgramPagePath;
                                        }
                                        if(localFilePage.indexOf(".html")==-1){
                                            localFilePage += ".html";
                                        }
                                        String webviewLoadPageUrl =SCHEME_FILE+localFilePage+miniProgramParams;
                                        SlugLog.i(TAG,"load page url:"+webviewLoadPageUrl);
                                        File homeFile = new File(localFilePage);
                                        if(!homeFile.exists() || !isInsideDir(curMiniProgramDir, localFilePage)){
                                            SlugLog.e(TAG,"页面打开失败");
                                            activity.dialog.alert("提示", "页面加载失败", new MinProgramDialog.dialogAlertCallback() {
                                                @Override
                                                public void callback() {

                                                }
                                            });
                                            return;
                                        }
                                        firstFragment.webViewLoadPage(webviewLoadPageUrl);
                                        SlugLog.i(TAG,"miniprogram updated reload page, url:"+localFilePage);

                                    } catch (Exception e) {
                                        SlugLog.e(TAG,e);
                                    }
                                }
                            });
                        } else {
                            // Without an earlier package an unreadable config ends the activity on
                            // confirm; with one, only a log line is written.
                            if (!hasLocalZipFile) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.dialog.alert("提示", "解析失败", new MinProgramDialog.dialogAlertCallback() {
                                            @Override
                                            public void callback() {
                                                activity.finish();
                                            }
                                        });
                                    }
                                });
                                SlugLog.e(TAG, "miniProgramPageConfig is null，hasLocalZipFile is false");
                            }else {
                                SlugLog.e(TAG, "miniProgramPageConfig is null");
                            }
                        }
                    }catch (Exception e){
                        SlugLog.e(TAG,e);
                    }finally {
                        // Each stream has its own guarded close, so a failure on one still lets
                        // the other close.
                        if(inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception e) {
                                SlugLog.e(TAG, e);
                            }
                        }

                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception e) {
                                SlugLog.e(TAG, e);
                            }
                        }
                    }
                }

                @Override
                public void failedCallback(String errMessage) {
                    try {
                        SlugLog.e(TAG, "下载小程序失败, message:" + errMessage);
                        // As with the package check, a failed download interrupts the user only
                        // when there is no earlier package.
                        if (!hasLocalZipFile) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.dialog.alert("提示", "连接失败，无法获取应用信息", new MinProgramDialog.dialogAlertCallback() {
                                        @Override
                                        public void callback() {
                                            activity.finish();
                                        }
                                    });
                                }
                            });
                        }
                    } catch (Exception e) {
                        SlugLog.e(TAG, e);
                    }
                }

                @Override
                public String getParameter() throws IOException,SlugException{
                    // The zip request sends no extra parameters.
                    return null;
                }
            });
        }catch (Exception e){
            SlugLog.e(TAG,e);
        }

    }

    /**
     * Rewrites the package record with the current time in milliseconds and count + 1, and with
     * isUpdate also curProgramVersion. Example: a stored count "4" gives 5, and no stored count
     * gives 1. A non-numeric count makes parseInt throw, so nothing is saved.
     */
    private void saveLocalProgramInfo(boolean isUpdate){
        try {
            SlugLog.i(TAG,"start saveLocalProgramInfo");
            JSONObject para = new JSONObject();
            String value = MinProgramUtil.getLocalMiniProgramInfo(activity,miniProgramAppid,FIELD_COUNT);
            int count = value == null?0:Integer.parseInt(value);

            para.put(FIELD_TIME, System.currentTimeMillis());
            para.put(FIELD_COUNT,count+1);
            if(isUpdate) {
                para.put(FIELD_VERSION, curProgramVersion);
                SlugLog.i(TAG,"needUpdate,version:"+curProgramVersion);
            }
            MinProgramUtil.setLocalMiniProgramInfo(activity,miniProgramAppid,para);
        } catch (Exception e) {
            SlugLog.e(TAG,e);
        }
    }
}

/*
 * Connects the Java side of the app to Unity scripts through UnityPlayer.UnitySendMessage, and
 * answers device queries such as status bar height, notch and safe insets, keyboard height and OS
 * version. WeDoActivity.onCreate calls Init to store the activity and a handler. Unity must then
 * call initBridge with the receiving GameObject's name. Until that name is set, sendRawMessage
 * drops every outgoing message. Results for callback-style requests go through triggerCallback,
 * which wraps them with the caller's callbackId.
 */
package com.tencent.wedo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;

import com.tencent.wedo.Notch.AbstractNotch;
import com.tencent.wedo.Notch.NotchCallback;
import com.tencent.wedo.Notch.NotchFactory;
import com.tencent.wedo.Notch.NotchInfo;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeBridge {
    public static String TAG = "NativeBridge";

    public static Context getContext() {
        return WedoApplication.getContext();
    }

    public static WeDoActivity getActivity() {
        return mainActivity;
    }

    public static Handler getHandler() { return mainThreadHandler; }

    private static WeDoActivity mainActivity;
    private static Handler mainThreadHandler;
    
    private static String unityGameObjectName = null;
    private static String UriScheme = null;
       
    /**
     * Called from WeDoActivity.onCreate on the main thread, so the no-argument Handler binds to
     * that thread's Looper. Methods that read mainActivity or mainThreadHandler need this call to
     * have happened first.
     */
    public static void Init(WeDoActivity activity) {
        mainActivity = activity;
        mainThreadHandler = new Handler();

    }

    /**
     * Expects JSON such as {"GameObjectName":"Bridge"}. optString returns an empty string when the
     * key is missing, so the bridge still counts as initialised. If parsing throws, the name stays
     * null and outgoing messages keep being dropped.
     */
    public static void initBridge(String rawParam) {
        Log.i(TAG,"initBridge start");
        try {
            JSONObject parObject = new JSONObject(rawParam);
            unityGameObjectName = parObject.optString("GameObjectName");
        } catch (Exception e) {
            Log.e(TAG, "initBridge failed", e);
        }
        Log.i(TAG,"initBridge end");
    }
    
    public static boolean IsBridgeInited() {
        return unityGameObjectName != null;
    }

    /**
     * Looks up the framework's status_bar_height dimen by name. If the lookup returns 0, the
     * height stays 0 and 0 is still reported. The height is sent as a string, for example
     * {"height":"63"}.
     */
    public static void GetStatusBarPixelHeight(final int callbackId){
        long preTime = System.currentTimeMillis();
        int statusBarHeight = 0;
        try{
            Context context = getContext();
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                // 根据资源ID获取响应的尺寸值
                statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            }
            JSONObject cb_data = new JSONObject();
            cb_data.put("height", "" + statusBarHeight);
            NativeBridge.triggerCallback(callbackId, cb_data);
        }catch (Exception e){
            Log.e(TAG, e.toString(), e);
        }

        Log.i(TAG,"GetStatusBarPixelHeight, statusBarHeight:"+statusBarHeight + " cost " + (System.currentTimeMillis()-preTime));
    }

    /**
     * Reports flags as the strings "0" or "1" plus the device model, for example
     * {"isband":"1","isround":"0","strmodel":"..."}. If either BangUtils query throws, no callback
     * is sent at all.
     */
    public static void GetIsBand(final int callbackId){
        try{
            Context context = getContext();
            boolean hasbang = BangUtils.HasNotchInScreen(context);
            boolean hasRound = BangUtils.HasRoundScreen(context);

            String strModel = Build.MODEL;
            int isbandInt = 0;
            int isroundInt = 0;
            if(hasbang){ isbandInt = 1; }
            if(hasRound){ isroundInt = 1; }


            JSONObject cb_data = new JSONObject();
            cb_data.put("isband", ""+isbandInt);
            cb_data.put("isround", ""+isroundInt);
            cb_data.put("strmodel", strModel);
            NativeBridge.triggerCallback(callbackId, cb_data);
        }catch (Exception e){
            Log.e(TAG, e.toString(), e);
        }
    }

    public static String GetStrBRAND(){
        return android.os.Build.BRAND;
    }

    public static String GetStrMODEL(){
        return android.os.Build.MODEL;
    }


    public static boolean HasNotch(){
        boolean hasbang = false;
        try{
            Context context = getContext();
            hasbang = BangUtils.HasNotchInScreen(context);
        }catch (Exception e){
            Log.e(TAG, e.toString(), e);
        }
        return hasbang;
    }
    
    public static boolean HasRoundScreen(){
        boolean hasRound = false;
        try
        {
            Context context = getContext();
            hasRound = BangUtils.HasRoundScreen(context);
        }catch (Exception e)
        {
            Log.e(TAG, e.toString(), e);
        }
        return hasRound;
    }

    /**
     * Returns 0 if BangUtils throws, so a 0 from here can mean failure as well as a real value.
     */
    public static int GetAndroidOSVersion(){
        int osVersion = 0;
        try{
            osVersion = BangUtils.Build_VERSION_SDK_INT();
        }catch (Exception e){
            Log.e(TAG, e.toString(), e);
        }
        return osVersion;
    }

    /**
     * Passes the main-thread handler so BangUtils can apply the window flag on the UI thread.
     * Returns false on exception.
     */
    public static boolean SetAndroidPNotchFlag(int flag){
        Log.e(TAG, String.format("SetAndroidPNotchFlag:%d", flag));

        boolean retcode = false;
        try{
            retcode = BangUtils.SetAndroidPNotch(mainActivity.getWindow(),mainThreadHandler, flag);
        }catch (Exception e){
            Log.e(TAG, e.toString(), e);
        }
        return retcode;
    }

    /**
     * type selects the side: 0 top, 1 bottom, 2 left, 3 right. Any other type, or an exception
     * from BangUtils, falls through to the final return of 0.
     */
    public static int GetAndroidPSafeInset(final int type){

        Log.e(TAG, String.format("GetAndroidPSafeInset:%d", type));
        switch (type){
            case 0:{//top
                try{
                    return BangUtils.GetAndroidPNotchTop(mainActivity.getWindow());
                }catch (Exception e){
                    Log.e(TAG, e.toString(), e);
                }
                break;
            }
            case 1:{//bottom
                try{
                    return BangUtils.GetAndroidPNotchBottom(mainActivity.getWindow());
                }catch (Exception e){
                    Log.e(TAG, e.toString(), e);
                }
                break;
            }
            case 2:{//left
                try{
                    return BangUtils.GetAndroidPNotchLeft(mainActivity.getWindow());
                }catch (Exception e){
                    Log.e(TAG, e.toString(), e);
                }
                break;
            }
            case 3:{
                try{
                    return BangUtils.GetAndroidPNotchRight(mainActivity.getWindow());
                }catch (Exception e){
                    Log.e(TAG, e.toString(), e);
                }
                break;
            }
        }
        return 0;
    }

    /**
     * Always reports all four margins as 0.
     */
    private static void GetContentMargin(final int callbackId){
        try{
            JSONObject cb_data = new JSONObject();
            cb_data.put("top", 0);
            cb_data.put("bottom", 0);
            cb_data.put("left", 0);
            cb_data.put("right", 0);
            triggerCallback(callbackId, cb_data);
        }catch (Exception e){
            Log.e(TAG, e.toString(), e);
        }
    }
    
    /**
     * Replies to Unity through SavePictureToGallaryBack. An empty string means success; otherwise
     * the message is "insertImage Fail!" or the exception text.
     */
    public static void SaveImageToGallary(String filePath)
    {
        Context context = getContext();
        try {
            File file = new File(filePath);
            String path = MediaStore.Images.Media.insertImage(context.getContentResolver(),file.getAbsolutePath(), file.getName(), null);
            // insertImage returns the new content URI string, or null when the insert fails.
            if(path == null || path.equals(""))
            {
                sendRawMessage("SavePictureToGallaryBack", "insertImage Fail!");
                return;
            }
            // Asks the media scanner to index the file's own path, not only the MediaStore copy.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getPath())));
            sendRawMessage("SavePictureToGallaryBack", "");
        } catch (Exception e) {
            Log.i(TAG, e.toString());
            sendRawMessage("SavePictureToGallaryBack", e.toString());
        }
    }

    /**
     * Treats whatever the visible window frame does not cover as the keyboard. For example, a
     * screen height of 2340 and a visible frame height of 1500 give 840.
     */
    public static int GetKeyboardHeight() {
        UnityPlayer view = getActivity().getUnityPlayer();
        Rect r = new Rect();
        view.getWindowVisibleDisplayFrame(r);

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        Log.i(TAG, String.format("Screen Height:%d, display Height:%d", point.y, r.height()));
        return point.y - r.height();
    }

    public  static void SendKeyboardHeight(int height) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("keyboardHeight", height);
            sendMessage("OnKeyboardHeight", jsonObject);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    public static void SendEditTextFocusChange(boolean hasfocus) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("hasFocus", hasfocus ? 1 : 0);
            sendMessage("OnEditTextFocusChange", jsonObject);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    public static void SendScreenShot() {
        JSONObject jsonObject = new JSONObject();
        sendMessage("OnScreenShot", jsonObject);
    }

    /**
     * Unity receives {"callbackId":7,"callbackData":{...}} on its TriggerCallback method and
     * matches the reply to its request by the id.
     */
    public static void triggerCallback(int callbackId, JSONObject cb_data){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("callbackId", callbackId);
            jsonObject.put("callbackData", cb_data);
            sendMessage("TriggerCallback", jsonObject);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    public static void callback(int callbackId, String result){
    }

    public interface Callback {
        void onSuccess(JSONObject data);
        void onError(int errCode, String msg);
    }
    
    public static void sendMessage(String method, JSONObject params)
    {
        sendMessage(method, params, null);
    }
    
    /**
     * The callback argument is not used; the params are serialised and sent straight away.
     */
    public static void sendMessage(String method, JSONObject params, Callback callback)
    {
        sendRawMessage(method, params.toString());
    }
    
    /**
     * Messages sent before initBridge has set a name are silently discarded, not queued.
     */
    public static void sendRawMessage(String method, String message)
    {
        if(IsBridgeInited()){
            UnityPlayer.UnitySendMessage(unityGameObjectName, method, message);
        }
    }

    /**
     * When a manufacturer-specific notch handler exists, the reply is sent later from
     * onNotchReady. Otherwise a fallback reply with notchEnable "false", zero notch sizes and the
     * real screen size is sent at once. Every value is sent as a string.
     */
    public static void GetNotchInfo(final int callbackId) {
        AbstractNotch abstractNotch = NotchFactory.getInstance().getNotch();
        if (abstractNotch != null) {
            abstractNotch.obtainNotch(mainActivity, new NotchCallback() {
                @Override
                public void onNotchReady(NotchInfo notchInfo) {
                    try {
                        JSONObject cb_data = new JSONObject();
                        cb_data.put("manufacturer", "" + notchInfo.getManufacturer());
                        cb_data.put("notchEnable", "" + notchInfo.isNotchEnable());
                        cb_data.put("notchWidth", "" + notchInfo.getNotchWidth());
                        cb_data.put("notchHeight", "" + notchInfo.getNotchHeight());
                        cb_data.put("safeInsetBottom", "" + notchInfo.getSafeInsetBottom());
                        cb_data.put("safeInsetRight", "" + notchInfo.getSafeInsetRight());
                        cb_data.put("screenWidth", "" + notchInfo.getScreenWidth());
                        cb_data.put("screenHeight", "" + notchInfo.getScreenHeight());
                        NativeBridge.triggerCallback(callbackId, cb_data);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString(), e);
                    }
                }
            });
        } else {
            try {
                JSONObject cb_data = new JSONObject();
                cb_data.put("manufacturer", "Unknow Notch. " + DeviceUtils.getManufacturer());
                cb_data.put("notchEnable", "false");
                cb_data.put("notchWidth", "0");
                cb_data.put("notchHeight", "0");
                cb_data.put("safeInsetBottom", "0");
                cb_data.put("safeInsetRight", "0");
                cb_data.put("screenWidth", "" + AbstractNotch.getScreenWidth(mainActivity));
                cb_data.put("screenHeight", "" + AbstractNotch.getScreenHeight(mainActivity));
                triggerCallback(callbackId, cb_data);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
        }
    }

    /**
     * Sends an empty payload; Unity decides what the back key does.
     */
    public static void backPressed()
    {
        NativeBridge.sendRawMessage("OnBackPressed", "");       
    }

    /**
     * killProcess ends the process at once, so System.exit is reached only if the kill has not yet
     * taken effect.
     */
    public static void ExitGame(){
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
    
    public static String GetURLScheme()
    {
        return UriScheme;
    }

    // 处理URLScheme注册得uri;
    public static void handleIntentData(Uri uri)
    {
        // The parsed request is stored in UriScheme so GetURLScheme can return it to Unity if it
        // arrives before initBridge, as on a cold start from a link. Later links overwrite the
        // stored value.
        if (uri != null) {
            try {
                String host = uri.getHost();

                // 获取路径
                String function_path = uri.getPath();
                Set<String> argSet = uri.getQueryParameterNames();
                if (function_path.startsWith("/")) {
                    function_path = function_path.substring(1, function_path.length());
                }

                JSONObject data = new JSONObject();
                data.put("cmd", function_path);
                JSONObject param = new JSONObject();
                for (String name : argSet) {
                    String value = uri.getQueryParameter(name);
                    param.put(name, value);
                }
                data.put("param", param);
                UriScheme = data.toString();

                // The request is pushed only when the bridge is ready; otherwise Unity has to read
                // it later through GetURLScheme.
                if (IsBridgeInited()) {
                    sendMessage("OnURLSchemeRequest", data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String getCPUName() {
        return DeviceUtils.getCPUName();
    }

    public static boolean IsAudioConnect(){
        return MemoryUtils.IsAudioConnected();
    }

    public static void MakeJavaCrash(){
        Log.i(TAG, "MakeJavaCrash start");
        // The runnable runs on the main thread after this method has already logged its end. The
        // NullPointerException from the null context is therefore thrown there, not in the caller.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                Context context = null;
                File fileTmp = context.getExternalFilesDir(null);
                Log.i(TAG, fileTmp.toString());
            }
        });
        Log.i(TAG, "MakeJavaCrash end");
    }
}

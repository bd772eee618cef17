/*
 * Holds SDK settings in one process-wide instance and mirrors eleven of them in the local JSON
 * file slugsdkconfig.json, read through SlugUtil.readLocalFile and written through
 * SlugUtil.writeLocalFile. newSlugConfig must run first: it builds the instance, which loads the
 * file into its fields at once, and getInstance returns null until then. Setters change only
 * memory. saveSharedConfig rewrites the whole file from the fields, while savePartSharedConfig
 * patches keys already in the file and leaves the fields alone. The static getProcessValue helpers
 * read one key straight from the file, so they need no instance. Methods that touch the file or
 * JSON catch and log their exceptions, so a failure shows up as an unchanged or default value
 * instead.
 */
package com.tencent.slugsdk.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugUtil;

import java.util.Iterator;

import org.json.JSONObject;

//settings kept in memory and in the local slugsdkconfig.json
public class SlugConfig {
    private static final String  TAG = "SlugConfig";
    /**
     * Set by the constructor itself rather than by newSlugConfig, so it is non-null from the
     * moment loading starts.
     */
    private static SlugConfig instance = null;

    //SlugSDK VERSION
    public static final String SDK_VERSION = "2.17.2";
    //video SDK
    public static final boolean USE_VIDEO_SDK = false;
    //Hippy SDK
    public static final boolean USE_HIPPY_SDK = false;
    //Hippy debug
    public static final boolean USE_HIPPY_DEBUG = false;
    //LocalCacheDir name
    public static final String LOCALCACHEDIR_NAME = "/ingameOfflinePackage";
    public static final boolean layoutFullScreen = true;
    //broadcast message local action
    public static final String BROADCAST_LOCAL_ACTION = "broadcast.local.action";
    //config downLoad url
    public static final String CONFIG_URL = "https://config.example/mini_program/api/v1/preload";
    /**
     * Key names shared by loadSharedConfig, saveSharedConfig and the static readers; renaming one
     * makes values already in the file unreadable under the new name.
     */
    private static final String KEY_ENABLECACHE = "enableCache";
    private static final String KEY_ENABLEREPORT = "enableReport";
    private static final String KEY_WXINSTALLED = "wxInstalled";
    private static final String KEY_QQINSTALLED = "qqInstalled";
    private static final String KEY_GAMEID = "gameId";
    private static final String KEY_OPENID = "openId";
    private static final String KEY_PAGEROUTE = "pageRoute";
    private static final String KEY_MAXAGE = "maxAge";
    private static final String KEY_LOGINPLATFORMTYPE = "loginPlatformType";
    private static final String KEY_NEWVERSION = "newVersion";
    private static final String KEY_ConfigDownLoadParseSuccess = "configDownLoadParseSuccess";
    public static final String LOCALCONFIGJSON_NAME = "slugsdkconfig.json";
    private final static String COMMUNITYOFFLINECACHECORE = "CommunityOfflineCacheCore";

    /**
     * Initial values here are what callers see when the file is missing, empty, unparsable or
     * lacks a key, because loading only overwrites a field whose key is present.
     */
    private String gameId = ""; //processdata
    private int defaultOrientation = 1;
    private int backgroundColor = SlugUtil.HextoColor("#FFFFFFFF");
    /**
     * Has no setter, so it keeps this initial value while backgroundColor can be changed.
     */
    private int defaultBackgroundColor = SlugUtil.HextoColor("#FFFFFFFF"); //this is default color
    private boolean finishShouldSendMsgToGame = false; //activity isFinishing send msg to game
    private String openId = ""; //process
    /**
     * Fields from here to the end of the list are never written to the file, so they start from
     * their initial values in every new process.
     */
    private String wxAppId;
    private String qqAppId;
    private int loginPlatformType = 0;
    private boolean wxInstalled = false; //process
    private boolean qqInstalled = false; //process
    private boolean enableCache = false; //config
    private boolean enableReport = false; //config
    private boolean isNewVersion = true; //config
    private int preloadMaxAge = 0; //config
    private String jumpClassName;
    private String unityGameObjectName;
    private String unityMethodName;
    private JSONObject pageRoute = null; //process
    private boolean configDownLoadParseSuccess = false;//process
    private String videoAppKey;
    private int videoPlatForm;
    private String videoStdFrom;
    private boolean initedService = false;
    /**
     * Context passed to newSlugConfig and used for every file read and package lookup made through
     * the instance.
     */
    private Context ctx;

    //private
    private SlugConfig(Context context) {
        try {
            ctx = context;
            // Assigned before loadSharedConfig so that saveSharedConfig, which logs getInstance(),
            // and any other code run during loading see this object instead of null.
            instance = this;
            SlugLog.i(TAG, "start init SlugConfig");

            // An exception here is caught below, but instance is already set, so the object stays
            // registered with its initial field values.
            loadSharedConfig();
            SlugLog.i(TAG, "end init SlugConfig");
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * Returns null, after logging it, when newSlugConfig has not yet been called; callers must
     * check for null before use.
     */
    public static SlugConfig getInstance() {
        SlugConfig result = null;
        try {
            if (instance == null) {
                SlugLog.i(TAG, "getInstance: null");
            }
            result = instance;
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return result;
    }

    public static void newSlugConfig(Context context) {
        try {
            SlugLog.i(TAG, "newSlugConfig");
            // Only the first call creates the instance; the Context given to any later call is
            // ignored.
            if (instance == null) {
                //the constructor registers itself as the instance
                new SlugConfig(context);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    //read from local slugsdkconfig.json
    public void loadSharedConfig() {
        // Copies each known key found in the file onto its field and leaves every other field as
        // it is. Calling it again after setters have run overwrites those in-memory changes with
        // the file's values.
        try {
            SlugLog.i(TAG, "begin loadSharedConfig");

            try {
                SlugLog.i(TAG, "start load local config");
                // A missing or empty file takes the else branch below and leaves every field
                // untouched.
                String localConfig = SlugUtil.readLocalFile(ctx, LOCALCONFIGJSON_NAME);
                if (SlugUtil.strNotEmpty(localConfig)) {
                    try {
                        SlugLog.i(TAG, "localConfig:" + localConfig);
                        JSONObject jsonConfig = new JSONObject(localConfig);

                        // The keys are read in this fixed order inside one try, so a key with the
                        // wrong type (for example "maxAge":"10") throws at that point. Fields read
                        // before it keep their new values, and all keys after it are skipped.
                        if (jsonConfig.has(KEY_ConfigDownLoadParseSuccess)) {
                            configDownLoadParseSuccess = jsonConfig.getBoolean(KEY_ConfigDownLoadParseSuccess);
                        }
                        if (jsonConfig.has(KEY_ENABLECACHE)) {
                            enableCache = jsonConfig.getBoolean(KEY_ENABLECACHE);
                        }
                        if (jsonConfig.has(KEY_ENABLEREPORT)) {
                            enableReport = jsonConfig.getBoolean(KEY_ENABLEREPORT);
                        }
                        if (jsonConfig.has(KEY_NEWVERSION)) {
                            isNewVersion = jsonConfig.getBoolean(KEY_NEWVERSION);
                        }
                        // getInt on a JSON value such as 10.0 or "10" may coerce it, unlike
                        // getProcessValueInt, which accepts only an Integer.
                        if (jsonConfig.has(KEY_MAXAGE)) {
                            preloadMaxAge = jsonConfig.getInt(KEY_MAXAGE);
                        }
                        if (jsonConfig.has(KEY_OPENID)) {
                            openId = jsonConfig.getString(KEY_OPENID);
                        }
                        if (jsonConfig.has(KEY_LOGINPLATFORMTYPE)) {
                            loginPlatformType = jsonConfig.getInt(KEY_LOGINPLATFORMTYPE);
                        }
                        if (jsonConfig.has(KEY_WXINSTALLED)) {
                            wxInstalled = jsonConfig.getBoolean(KEY_WXINSTALLED);
                        }
                        if (jsonConfig.has(KEY_QQINSTALLED)) {
                            qqInstalled = jsonConfig.getBoolean(KEY_QQINSTALLED);
                        }
                        if (jsonConfig.has(KEY_GAMEID)) {
                            gameId = jsonConfig.getString(KEY_GAMEID);
                        }
                        // Because saveSharedConfig omits this key while pageRoute is null, an
                        // absent key is what a null pageRoute looks like in the file.
                        if (jsonConfig.has(KEY_PAGEROUTE)) {
                            pageRoute = jsonConfig.getJSONObject(KEY_PAGEROUTE);
                        }
                    } catch (Exception e) {
                        SlugLog.e(TAG, "jsonConfig get field error:" + e.getMessage());
                    }
                } else {
                    SlugLog.i(TAG, "localConfig is null");
                }
            } catch (Exception e) {
                SlugLog.e(TAG, e);
            }

            SlugLog.i(TAG, "end loadSharedConfig");
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    //write and update to slugsdkconfig.json
    public void saveSharedConfig() {
        // Builds a fresh object from the current fields and writes it over the whole file, so any
        // key in the file outside the eleven below is dropped.
        try {
            SlugLog.i(TAG, "begin saveSharedConfig");

            try {
                SlugLog.i(TAG, "start write local config");
                // The file holds exactly these keys with their in-memory values, e.g.
                // {"enableCache":false,"maxAge":0,...}.
                JSONObject configJson = new JSONObject();
                configJson.put(KEY_ConfigDownLoadParseSuccess,configDownLoadParseSuccess);
                configJson.put(KEY_ENABLECACHE,enableCache);
                configJson.put(KEY_ENABLEREPORT,enableReport);
                configJson.put(KEY_NEWVERSION, isNewVersion);
                configJson.put(KEY_MAXAGE,preloadMaxAge);
                configJson.put(KEY_OPENID,openId);
                configJson.put(KEY_LOGINPLATFORMTYPE,loginPlatformType);
                configJson.put(KEY_WXINSTALLED,wxInstalled);
                configJson.put(KEY_QQINSTALLED,qqInstalled);
                configJson.put(KEY_GAMEID,gameId);
                // With org.json, putting a null value removes the key, so a null pageRoute leaves
                // "pageRoute" out of the file entirely.
                configJson.put(KEY_PAGEROUTE,pageRoute);

                String configJsonStr = configJson.toString();
                SlugLog.i(TAG, "save local config:" + configJsonStr);
                // Errors from building or writing are caught and logged here, and the file may
                // then keep its previous contents.
                SlugUtil.writeLocalFile(ctx, LOCALCONFIGJSON_NAME, configJsonStr);
            } catch (Exception e) {
                SlugLog.e(TAG, e);
            }

            SlugLog.i(TAG, "end saveSharedConfig " + getInstance());
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * Merges the given key/value pairs into the existing file and writes it back. Keys not already
     * in the file are logged and dropped, e.g. {"gameId":"g1","foo":1} updates only gameId. The
     * in-memory fields are not changed, so getters keep returning old values until
     * loadSharedConfig runs.
     */
    public void savePartSharedConfig(JSONObject fieldsValue) {
        try {
            SlugLog.i(TAG, "start savePartSharedConfig");
            if (fieldsValue == null) {
                SlugLog.e(TAG, "savePartSharedConfig error fieldsValue is null");
            } else {String localConfig = SlugUtil.readLocalFile(ctx, LOCALCONFIGJSON_NAME);
                // With no usable file there is nothing to merge into, so the whole file is written
                // from the current fields instead, and the values in fieldsValue are not applied.
                if (SlugUtil.strNotEmpty(localConfig)) {
                    try {
                        SlugLog.i(TAG, "localConfig:" + localConfig);
                        JSONObject jsonConfig = new JSONObject(localConfig);

                        Iterator<String> iterator = fieldsValue.keys();
                        while (iterator.hasNext()) {
                                String key = iterator.next();
                                // Matching by existing key means a key absent from the file, such
                                // as pageRoute after a null save, cannot be added this way.
                                if (jsonConfig.has(key)) {
                                    jsonConfig.put(key, fieldsValue.get(key));
                                } else {
                                    SlugLog.e(TAG, "localConfig not have this field:" + key);
                                }
                        }
                        // If parsing the stored text fails, nothing is written and the file keeps
                        // its old contents.
                        SlugUtil.writeLocalFile(ctx, LOCALCONFIGJSON_NAME, jsonConfig.toString());
                    } catch (Exception e) {
                        SlugLog.e(TAG, "jsonConfig get field error:" + e.getMessage());
                    }
                } else {
                    saveSharedConfig();
                }
            }

        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * Probes two fixed package names through PackageManager, stores whether each is installed, and
     * then saves all eleven persisted fields to the file.
     */
    public void initMsdkInfo() {
        try {
            SlugLog.i(TAG, "begin initMsdkInfo");

            boolean wxInstalled = false;
            boolean qqInstalled = false;

            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed;
                // that path leaves the local flag false.
                PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                wxInstalled = packageInfo != null;
                SlugLog.i(TAG, "wxInstalled:" + wxInstalled);
            } catch (PackageManager.NameNotFoundException e) {
                SlugLog.e(TAG, "NameNotFoundException:" + e.getMessage());
            } catch (Exception e) {
                SlugLog.e(TAG, e);
            }
            // Set even after a failure, so an earlier true value is replaced with false when the
            // lookup does not succeed.
            setWxInstalled(wxInstalled);

            try {
                PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
                qqInstalled = packageInfo != null;
                SlugLog.i(TAG, "qqInstalled:" + qqInstalled);
            } catch (PackageManager.NameNotFoundException e) {
                SlugLog.e(TAG, "NameNotFoundException:" + e.getMessage());
            } catch (Exception e) {
                SlugLog.e(TAG, e);
            }
            setQqInstalled(qqInstalled);

            // Runs after both setters so that the file records the newly probed flags together
            // with every other current field.
            saveSharedConfig();
            SlugLog.i(TAG, "end initMsdkInfo");
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    public String getGameId() {
        try {
            SlugLog.i(TAG, "start getGameId");

            // An empty in-memory gameId falls back to reading the key straight from the file; that
            // read returns "" when the key is absent or not a string.
            return SlugUtil.strIsEmpty(gameId) ? getProcessValueStr(ctx, KEY_GAMEID) : gameId;
        } catch (Exception e) {
            SlugLog.e(TAG, e);
            return gameId;
        }
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getOpenId() {
        return openId;
    }

    /**
     * This and the other setters change only memory; persisted fields reach the file only through
     * saveSharedConfig or initMsdkInfo.
     */
    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getWxAppId() {
        return wxAppId;
    }

    public void setWxAppId(String wxAppId) {
        this.wxAppId = wxAppId;
    }

    public String getQqAppId() {
        return qqAppId;
    }

    public void setQqAppId(String qqAppId) {
        this.qqAppId = qqAppId;
    }

    public boolean isWxInstalled() {
        return wxInstalled;
    }

    public void setWxInstalled(boolean wxInstalled) {
        this.wxInstalled = wxInstalled;
    }

    public boolean isQqInstalled() {
        return qqInstalled;
    }

    public void setQqInstalled(boolean qqInstalled) {
        this.qqInstalled = qqInstalled;
    }

    public boolean isEnableCache() {
        return enableCache;
    }

    public void setEnableCache(boolean enableCache) {
        this.enableCache = enableCache;
    }

    public boolean isEnableReport() {
        return enableReport;
    }

    public void setEnableReport(boolean enableReport) {
        this.enableReport = enableReport;
    }

    public boolean isNewVersionSDK() {
        return isNewVersion;
    }


    public void setIsNewVersion(boolean _isNewVersion) {
        this.isNewVersion = _isNewVersion;
    }

    public int getPreloadMaxAge() {
        return preloadMaxAge;
    }

    public void setPreloadMaxAge(int preloadMaxAge) {
        this.preloadMaxAge = preloadMaxAge;
    }

    /**
     * Returns 0 until a value is set or loaded from the file.
     */
    public int getLoginPlatformType() {
        SlugLog.i(TAG, "getLoginPlatformType:" + loginPlatformType);
        return loginPlatformType;
    }

    //qq or wx
    public void setLoginPlatformType(int _loginPlatformType) {
        this.loginPlatformType = _loginPlatformType;
    }

    public String getJumpClassName() {
        return jumpClassName;
    }

    public void setJumpClassName(String jumpClassName) {
        this.jumpClassName = jumpClassName;
    }

    public String getUnityGameObjectName() {
        return unityGameObjectName;
    }

    public void setUnityGameObjectName(String unityGameObjectName) {
        try {
            SlugLog.i(TAG, "start setUnityGameObjectName");

            this.unityGameObjectName = unityGameObjectName;
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    public String getUnityMethodName() {
        return unityMethodName;
    }

    public void setUnityMethodName(String unityMethodName) {
        try {
            SlugLog.i(TAG, "start setUnityMethodName");

            this.unityMethodName = unityMethodName;
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    public int getDefaultOrientation() {
        return defaultOrientation;
    }

    public void setDefaultOrientation(int defaultOrientation) {
        this.defaultOrientation = defaultOrientation;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getDefaultBackgroundColor() {
        return defaultBackgroundColor;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    public boolean getConfigDownloadParseSuccess() { return configDownLoadParseSuccess; }

    /**
     * Persisted under "configDownLoadParseSuccess", but like the other setters it reaches the file
     * only on the next saveSharedConfig.
     */
    public void setConfigDownLoadSuccess(boolean _configDownloadSuccess) { configDownLoadParseSuccess = _configDownloadSuccess; }

    public boolean getInitedService() { return initedService; }

    public void setInitedService(boolean _initedService) { initedService = _initedService; }

    public boolean getFinishShouldSendMsgToGame() { return finishShouldSendMsgToGame; }

    public void setFinishShouldSendMsgToGame(boolean _finishShouldSendMsgToGame) { finishShouldSendMsgToGame = _finishShouldSendMsgToGame; }

    public String getVideoKey() {return videoAppKey; }

    public void setVideoKey(String _videoKey) { videoAppKey = _videoKey; }

    public int getVideoPlatForm() { return videoPlatForm; }

    public void setVideoPlatForm(int _videoPlatForm) { videoPlatForm = _videoPlatForm; }

    public String getVideoStdForm() { return videoStdFrom; }

    public void setVideoStdForm(String _videoStdForm) { videoStdFrom = _videoStdForm; }

    public JSONObject getPageRoute() { return pageRoute; }

    /**
     * Setting null here and then saving removes "pageRoute" from the file.
     */
    public void setPageRoute(JSONObject _pageRoute) { pageRoute = _pageRoute; }

    //"newVersion" defaults to true, every other field to false
    public static boolean getProcessValueBool(Context context, String field) {
        // Reads one boolean key from the file without needing an instance. The fallback is true
        // for "newVersion" and false for any other key, and the fallback is returned when the file
        // is missing, unparsable, lacks the key or holds a non-boolean there. For example, a file
        // without "newVersion" yields true, and "newVersion":"no" also yields true.
        boolean fieldValue = false;
        try {
            if (field != null && field.equals(KEY_NEWVERSION)) {
                fieldValue = true;
            }
            SlugLog.i(TAG, "start getProcessValueBool, field:" + field);
            // A null or empty field name returns false even before the file is read.
            if (SlugUtil.strIsEmpty(field)) {
                fieldValue = false;
            } else {
                //from local config
                String localConfig = SlugUtil.readLocalFile(context, LOCALCONFIGJSON_NAME);
                if (SlugUtil.strNotEmpty(localConfig)) {
                    try {
                        SlugLog.i(TAG, "localConfig:" + localConfig);
                        JSONObject jsonConfig = new JSONObject(localConfig);

                        // The instanceof check keeps string values such as "true" from being
                        // coerced, so they get the fallback instead.
                        if (jsonConfig.has(field) && jsonConfig.get(field) instanceof Boolean) {
                            fieldValue = jsonConfig.getBoolean(field);
                        } else {
                            SlugLog.i(TAG, "getProcessValueBool " + field + " not exist or value is not Integer");
                        }
                    } catch (Exception e) {
                        SlugLog.e(TAG, "jsonConfig get field error:" + e.getMessage());
                    }
                } else {
                    SlugLog.i(TAG, "getProcessValueBool localconfig not exist");
                }
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return fieldValue;
    }

    /**
     * Like getProcessValueBool, but returns the value only if it is stored as a JSON string, and
     * "" otherwise, e.g. "gameId":123 yields "".
     */
    public static String getProcessValueStr(Context context, String field) {
        String fieldValue = "";
        try {
            SlugLog.i(TAG, "start getProcessValueStr, field:" + field);
            if (SlugUtil.strIsEmpty(field)) {
                fieldValue = "";
            } else {
                //from local config
                String localConfig = SlugUtil.readLocalFile(context, LOCALCONFIGJSON_NAME);
                if (SlugUtil.strNotEmpty(localConfig)) {
                    try {
                        SlugLog.i(TAG, "localConfig:" + localConfig);
                        JSONObject jsonConfig = new JSONObject(localConfig);

                        if (jsonConfig.has(field) && jsonConfig.get(field) instanceof String) {
                            fieldValue = jsonConfig.getString(field);
                        } else {
                            SlugLog.i(TAG, "getProcessValueStr " + field + " not exist or value is not Integer");
                        }
                    } catch (Exception e) {
                        SlugLog.e(TAG, "jsonConfig get field error:" + e.getMessage());
                    }
                } else {
                    SlugLog.i(TAG, "getProcessValueStr localconfig not exist");
                }
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return fieldValue;
    }

    /**
     * Returns the key's value only when it parsed as an Integer, and 0 otherwise.
     */
    public static int getProcessValueInt(Context context, String field) {
        int fieldValue = 0;
        try {
            SlugLog.i(TAG, "start getProcessValueInt, field:" + field);
            if (SlugUtil.strIsEmpty(field)) {
                fieldValue = 0;
            } else {
                //from local config
                String localConfig = SlugUtil.readLocalFile(context, LOCALCONFIGJSON_NAME);
                if (SlugUtil.strNotEmpty(localConfig)) {
                    try {
                        SlugLog.i(TAG, "localConfig:" + localConfig);
                        JSONObject jsonConfig = new JSONObject(localConfig);

                        // A value such as 1.5 parses as a Double and fails this check, so the
                        // method returns 0 instead of a truncated number.
                        if (jsonConfig.has(field) && jsonConfig.get(field) instanceof Integer) {
                            fieldValue = jsonConfig.getInt(field);
                        } else {
                            SlugLog.i(TAG, "getProcessValueInt " + field + " not exist or value is not Integer");
                        }
                    } catch (Exception e) {
                        SlugLog.e(TAG, "jsonConfig get field error:" + e.getMessage());
                    }
                } else {
                    SlugLog.i(TAG, "getProcessValueInt localconfig not exist");
                }
            }
        } catch (Exception e1) {
            SlugLog.e(TAG, e1);
        }
        return fieldValue;
    }

}

/*
 * Builds signed request parameter strings and keeps two kinds of local JSON data for mini
 * programs: one shared management file keyed by app id, and one key-value storage file per app id
 * and user code. getRequestParams calls getSign, and getSign calls getSignParams, which appends a
 * seconds timestamp to the caller's buffer before an HMAC-SHA1 is taken over the sorted
 * parameters. The management file "miniprogram.json" is read and rewritten as a whole by the
 * get/set/delete methods through SlugUtil file helpers. downloadMiniProgramZip unzips a fetched
 * archive into a per-app folder, records its version in the management file, and parseConfig later
 * reads "mini-program.json" from that folder. Every public method catches its own exceptions, logs
 * them and falls back to null, false or a default object.
 */
package com.tencent.slugsdk.minprogram;

import android.content.Context;

import com.tencent.slugsdk.util.SlugDevice;
import com.tencent.slugsdk.util.SlugException;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MinProgramUtil {
    /**
     * Name of the config file inside an unzipped mini program folder, read by parseConfig; it
     * differs from "miniprogram.json", the management file used by the get/set/delete methods.
     */
    private static final String minProgramConfigName = "mini-program.json";
    private static final String TAG = "MinProgramUtil";
    /**
     * HMAC-SHA1 key that getSign passes to SlugUtil.hmacSha1 together with the sorted parameter
     * string.
     */
    private static final String signKey = "YOUR_SIGN_KEY";
    /**
     * Per-value limit checked by setStorage: 1024 * 1024 = 1,048,576 UTF-8 bytes for a single
     * value.
     */
    private static final int maxSizeKey = 1024 * 1024; // 最大允许存储量为 1M
    /**
     * Limit on the whole serialized storage object: 5 * 1024 * 1024 = 5,242,880 bytes; setStorage
     * checks it and getStorageInfo reports it as limitSize.
     */
    private static final int maxSizeStorage = 5 * 1024 * 1024; // 最大允许存储量为 5M

    /**
     * Key under which downloadMiniProgramZip records the downloaded version in the management
     * file.
     */
    private static final String FIELD_VERSION = "version";

    /**
     * @param context Context
     * @param miniProgramAppid 小程序id
     * @param buffer 网络请求参数
     * @return 签名
     */
    public static String getSign(final Context context, final String miniProgramAppid, final StringBuilder buffer) {
        // Stays null unless every step succeeds, so callers can treat an empty result as a failure
        // to sign.
        String signStr = null;
        try {
            SlugLog.i(TAG, "start getSign");
            String sortParams;
            // Besides returning the string, this call appends "mp_time=<seconds>&" to buffer when
            // buffer is not null, so the buffer the caller later sends carries the same timestamp
            // that was signed.
            String signParams = getSignParams(context, miniProgramAppid, buffer);
            if (SlugUtil.strIsEmpty(signParams)) {
                SlugLog.e(TAG, "signParams is null");
                return signStr;
            }
            // Prefixing "/?" gives the parameters a URL form before sorting; for buffer "a=1&" and
            // 1234 seconds the input is "/?a=1&mp_time=1234&".
            String commUrl = "/?" + signParams;
            sortParams = SlugUtil.getSortParams(commUrl, true);
            SlugLog.i(TAG, "signSortParams:" + sortParams);
            // The signature covers only the sorted string built above, so fields that
            // getRequestParams appends later (device data, login info) are not part of it.
            signStr = SlugUtil.hmacSha1(signKey, sortParams);
        } catch (Exception e) {
            // Any exception from sorting or hashing is logged and the method returns null.
            SlugLog.e(TAG, e);
        }
        return signStr;
    }

    /**
     * 小程序请求协议的通用部分
     * @param context Context
     * @param miniProgramAppid 小程序id
     * @param buffer 网络请求参数
     * @return 小程序请求协议的通用部分
     */
    public static String getSignParams(Context context, String miniProgramAppid, StringBuilder buffer) {
        String signParams = null;
        try {
            SlugLog.i(TAG, "start getSignParams");
            // Unix time in whole seconds; a clock reading of 1,234,567 ms becomes 1234.
            long time = System.currentTimeMillis() / 1000;
            String sp = "&";
            if (buffer != null) {
                // The timestamp is appended to the caller's own buffer, so each call adds another
                // mp_time pair; calling getSign twice on one buffer leaves two of them in it.
                buffer.append("mp_time=").append(time).append(sp);
                signParams = buffer.toString();
            } else {
                // With no buffer the signed string holds only the timestamp, for example
                // "mp_time=1234&".
                signParams = "mp_time=" + time + sp;
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return signParams;
    }

    /**
     * 小程序请求协议
     * @param context Context
     * @param miniProgramAppid 小程序id
     * @param buffer 网络请求参数
     * @return getRequestParams
     */
    public static String getRequestParams(Context context, String miniProgramAppid, StringBuilder buffer) {
        String requestParams = null;
        try {
            SlugLog.i(TAG, "start getRequestParams");
            // This call mutates buffer by appending mp_time, so buffer must not be reused for a
            // second request without being reset.
            String sign = MinProgramUtil.getSign(context, miniProgramAppid, buffer);
            SlugLog.i(TAG, "signStr:" + sign);
            // A missing signature aborts the whole request string and null is returned.
            if (SlugUtil.strIsEmpty(sign)) {
                SlugLog.e(TAG, "sign is null");
                return requestParams;
            }
            StringBuilder bud = new StringBuilder();
            String sp = "&";
            // The result ends up as buffer content, then mp_sign, platform, systemVersion,
            // deviceBrand and deviceModel, each followed by "&", then the login info appended
            // as-is.
            bud.append("mp_sign=").append(sign).append(sp);
            bud.append("platform=Android").append(sp);
            bud.append("systemVersion=").append(SlugDevice.getSystemVersion()).append(sp);
            bud.append("deviceBrand=").append(SlugDevice.getDeviceBrand()).append(sp);
            bud.append("deviceModel=").append(SlugDevice.getDeviceModel()).append(sp);
            // Login info comes from shared static state in MinProgramConfig and is added only when
            // it is set.
            if (SlugUtil.strNotEmpty(MinProgramConfig.msdkLoginInfo)) {
                bud.append(MinProgramConfig.msdkLoginInfo);
            }
            // getSign has already added the signed mp_time to buffer.
            requestParams = buffer.toString() + bud.toString();
        } catch (Exception e) {
            // A null buffer reaches buffer.toString() above and lands here, so the method returns
            // null even though signing itself succeeded.
            SlugLog.e(TAG, e);
        }
        return requestParams;
    }


    /**
     * 从小程序管理配置文件中获取单个小程序的信息
     * @param context Context
     * @param miniProgramAppid 小程序id
     * @param field "version"
     * @return String
     */
    public static String getLocalMiniProgramInfo(Context context, String miniProgramAppid, String field) {
        try {
            SlugLog.i(TAG, "start getLocalMiniProgramInfo field:" + field);
            // 从小程序配置文件获取该字段的本地信息
            String localConfig = SlugUtil.readLocalFile(context, "miniprogram.json");
            // 存在配置文件
            if (SlugUtil.strNotEmpty(localConfig)) {
                try {
                    SlugLog.i(TAG, "localConfig:" + localConfig);
                    // The whole management file is parsed on every call; nothing is cached between
                    // calls.
                    JSONObject jsonConfig = new JSONObject(localConfig);
                    // The top-level keys are app ids, each mapped to an object of that program's
                    // fields, such as {"appid":{"version":"1"}}.
                    if (jsonConfig.has(miniProgramAppid)) {
                        JSONObject programJsonConfig = jsonConfig.getJSONObject(miniProgramAppid);
                        if(programJsonConfig.has(field)) {
                            // getString coerces non-string values, so a stored number 1 is
                            // returned as "1".
                            return programJsonConfig.getString(field);
                        }
                    }
                } catch (Exception e) {
                    // A file that is not valid JSON, or an entry that is not an object, is logged
                    // here and the method falls through to return null.
                    SlugLog.e(TAG, "jsonConfig get field error:" +e.getMessage());
                }
            } else {
                // 原文件中不存在小程序配置文件
                SlugLog.i(TAG, "localConfig is null");
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        // Null means the file, the app id or the field was absent, or reading failed; callers
        // cannot tell these apart.
        return null;
    }
    /**
     * 从小程序管理配置文件中获取单个小程序的信息
     * @param context Context
     * @param miniProgramAppid 小程序id
     * @return JSONObject
     */
    public static JSONObject getLocalMiniProgramInfo(Context context, String miniProgramAppid) {
        try {
            SlugLog.i(TAG, "start getLocalMiniProgramInfo");
            // 从小程序配置文件获取该小程序的本地信息
            String localConfig = SlugUtil.readLocalFile(context, "miniprogram.json");
            // 存在配置文件
            if (SlugUtil.strNotEmpty(localConfig)) {
                try {
                    SlugLog.i(TAG, "localConfig:" + localConfig);
                    JSONObject jsonConfig = new JSONObject(localConfig);
                    if (jsonConfig.has(miniProgramAppid)) {
                        // Returns the live nested object from a freshly parsed copy, so changing
                        // it does not change the file; use setLocalMiniProgramInfo to persist
                        // changes.
                        return jsonConfig.getJSONObject(miniProgramAppid);
                    }
                } catch (Exception e) {
                    // Parse failures and non-object entries both end here and yield null.
                    SlugLog.e(TAG, "jsonConfig get field error:" +e.getMessage());
                }
            } else {
                // 原文件中不存在小程序配置文件
                SlugLog.i(TAG, "localConfig is null");
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return null;
    }

    /**
     * 返回的是整个小程序管理配置文件的json对象
     * @param context Context
     * @return JSONObject
     */
    public static JSONObject getLocalMiniProgramInfo(Context context) {
        // Stays null when the file is empty or missing or fails to parse.
        JSONObject programJsonConfig = null;
        try {
            SlugLog.i(TAG, "start getLocalMiniProgramInfo");
            String localConfig = SlugUtil.readLocalFile(context, "miniprogram.json");
            // 存在配置文件
            if (SlugUtil.strNotEmpty(localConfig)) {
                try {
                    SlugLog.i(TAG, "localConfig:" + localConfig);
                    // The result is the whole management object, keyed by app id.
                    programJsonConfig = new JSONObject(localConfig);
                } catch (Exception e) {
                    SlugLog.e(TAG, "jsonConfig get field error:" +e.getMessage());
                }
            } else {
                // 原文件中不存在小程序配置文件
                SlugLog.i(TAG, "localConfig is null");
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return programJsonConfig;
    }

    /**
     * 保存小程序的信息到小程序管理配置文件中
     * @param context Context
     * @param miniProgramAppid 小程序id
     * @param field "version"
     * @param value "1"
     */
    public static void setLocalMiniProgramInfo(final Context context, final String miniProgramAppid, final String field, final String value) {
        try {
            SlugLog.i(TAG, "start setLocalMiniProgramInfo");
            // The update is a read-modify-write of the whole file with no locking, so concurrent
            // writers can overwrite each other's changes.
            String localConfig = SlugUtil.readLocalFile(context, "miniprogram.json");
            // Starts as an empty object so the file-missing branch has something to add the new
            // entry to.
            JSONObject jsonConfig = new JSONObject();
            JSONObject programJsonConfig = null;
            // 存在配置文件
            if (SlugUtil.strNotEmpty(localConfig)) {
                try {
                    SlugLog.i(TAG, "localConfig:" + localConfig);
                    // If this parse throws, jsonConfig keeps its empty starting value, and that
                    // empty object is what gets written below.
                    jsonConfig = new JSONObject(localConfig);
                    if (jsonConfig.has(miniProgramAppid)) {
                        // 写入对应小程序的对应字段信息
                        programJsonConfig = jsonConfig.getJSONObject(miniProgramAppid);
                        // Changes the nested object in place; since it belongs to jsonConfig, the
                        // change appears in the serialized string below.
                        programJsonConfig.put(field, value);
                    } else {
                        // An app id seen for the first time gets a new object holding just this
                        // one field.
                        programJsonConfig = new JSONObject();
                        programJsonConfig.put(field, value);
                        jsonConfig.put(miniProgramAppid, programJsonConfig);
                    }
                } catch (Exception e) {
                    // After this is logged, the write below still runs with whatever jsonConfig
                    // holds at this point.
                    SlugLog.e(TAG, "setMiniProgramInfo jsonConfig get field error:" +e.getMessage());
                }
            } else {
                // No management file yet: one is created holding only this app id and field.
                programJsonConfig = new JSONObject();
                programJsonConfig.put(field, value);
                jsonConfig.put(miniProgramAppid, programJsonConfig);
            }
            String configJsonStr = jsonConfig.toString();
            SlugLog.i(TAG, "save local config:" + configJsonStr);
            // The serialized text replaces the whole file content.
            SlugUtil.writeLocalFile(context, "miniprogram.json", configJsonStr);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * 保存小程序的信息到小程序管理配置文件中
     * @param context Context
     * @param miniProgramAppid 小程序id
     * @param fieldValue json
     *                   {"version":"1"}
     */
    public static void setLocalMiniProgramInfo(final Context context, final String miniProgramAppid, final JSONObject fieldValue) {
        try {
            SlugLog.i(TAG, "start setLocalMiniProgramInfo");
            // A null fieldValue skips everything, so nothing is read or written.
            if (fieldValue != null) {
                String localConfig = SlugUtil.readLocalFile(context, "miniprogram.json");
                JSONObject jsonConfig = new JSONObject();
                JSONObject programJsonConfig = null;
                // 存在配置文件
                if (SlugUtil.strNotEmpty(localConfig)) {
                    try {
                        SlugLog.i(TAG, "localConfig:" + localConfig);
                        // As in the single-field overload, a parse failure here leaves jsonConfig
                        // empty and that empty object is still written below.
                        jsonConfig = new JSONObject(localConfig);
                        if (jsonConfig.has(miniProgramAppid)) {
                            // 写入对应小程序的对应字段信息
                            programJsonConfig = jsonConfig.getJSONObject(miniProgramAppid);

                            // Merges field by field into the existing entry, so keys not present
                            // in fieldValue keep their stored values.
                            Iterator<String> iterator = fieldValue.keys();
                            while (iterator.hasNext()) {
                                String field = iterator.next();
                                // Values are stored as strings: a number 2 in fieldValue is saved
                                // as "2" when merging into an existing entry.
                                String value = fieldValue.getString(field);
                                programJsonConfig.put(field, value);
                            }
                        } else {
                            // A new app id stores the passed object itself, so its values keep
                            // their original JSON types, unlike the merge path.
                            jsonConfig.put(miniProgramAppid, fieldValue);
                        }
                    } catch (Exception e) {
                        SlugLog.e(TAG, "setMiniProgramInfo jsonConfig get field error:" + e.getMessage());
                    }
                } else {
                    // No file yet: the file is created with this one app id entry.
                    jsonConfig.put(miniProgramAppid, fieldValue);
                }
                String configJsonStr = jsonConfig.toString();
                SlugLog.i(TAG, "save local config:" + configJsonStr);
                SlugUtil.writeLocalFile(context, "miniprogram.json", configJsonStr);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * 从小程序管理配置文件中删除对应小程序的所有信息
     * @param context Context
     * @param miniProgramAppid 小程序id
     */
    public static boolean deleteLocalMiniProgramInfo(final Context context, final String miniProgramAppid) {
        boolean result = false;
        try {
            SlugLog.i(TAG, "start deleteLocalMiniProgramInfo");
            // An empty app id returns false without touching the file.
            if (SlugUtil.strIsEmpty(miniProgramAppid)) {
                // 小程序id为空
                return result;
            }
            String localConfig = SlugUtil.readLocalFile(context, "miniprogram.json");
            JSONObject jsonConfig = null;
            // 存在配置文件
            if (SlugUtil.strNotEmpty(localConfig)) {
                try {
                    SlugLog.i(TAG, "localConfig:" + localConfig);
                    jsonConfig = new JSONObject(localConfig);
                    // Removing and rewriting happens only when the app id is present, so a missing
                    // entry costs no write.
                    if (jsonConfig.has(miniProgramAppid)) {
                        jsonConfig.remove(miniProgramAppid);
                        String configJsonStr = jsonConfig.toString();
                        SlugLog.i(TAG, "save local config:" + configJsonStr);
                        // The result reflects whether the rewritten file was saved.
                        result = SlugUtil.writeLocalFile(context, "miniprogram.json", configJsonStr);
                    } else {
                        // 配置文件中不存在该小程序
                        result = true;
                    }
                } catch (Exception e) {
                    SlugLog.e(TAG, "deleteLocalMiniProgramInfo error:" + e.getMessage());
                }
            } else {
                // 没有配置文件，不用删除
                result = true;
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        // True means the entry is gone or was never there; false means the id was empty, the file
        // failed to parse or the write failed.
        return result;
    }
    
    /**
     * 获取mini-program.json配置信息
     * @param context Context
     * @param miniProgramAppid 小程序id
     */
    public static JSONObject parseConfig(Context context, String miniProgramAppid) {
        try {
            SlugLog.i(TAG, "start parseConfig");
            // Builds the same folder path that downloadMiniProgramZip falls back to when
            // MinProgramConfig.localminiprogramDir is null: the download path + "miniprogramZip" +
            // separator + app id.
            String localminiprogramDir = SlugUtil.getLocalDownLoadFilePath(context) + "miniprogramZip";
            String currentMiniProgramDir = localminiprogramDir + File.separator + miniProgramAppid;
            File miniProgramPageConfig = new File(currentMiniProgramDir + File.separator + minProgramConfigName);
            // No unzipped config yet, for example before a download has finished, returns null.
            if (!miniProgramPageConfig.exists()) {
                SlugLog.e(TAG, "not find miniProgramPageConfig");
                return null;
            }
            FileInputStream is = null;
            JSONObject jsonConfig = null;
            byte[] result = null;
            try {
                SlugLog.i(TAG, "start parse miniProgramPageConfig");
                is = new FileInputStream(miniProgramPageConfig);
                // available() sizes the buffer, and the single read below relies on it to fill
                // that buffer.
                int length = is.available();
                if (length > 0) {
                    result = new byte[length];
                    // Bytes are decoded as UTF-8 before parsing; invalid JSON throws and is
                    // handled by the catch below.
                    is.read(result);
                    String configStr = new String(result, "UTF-8");
                    jsonConfig = new JSONObject(configStr);
                    SlugLog.i(TAG, "jsonConfig:" + jsonConfig);
                    return jsonConfig;
                } else {
                    // An empty file returns null rather than an empty JSON object.
                    SlugLog.d(TAG, "parse miniProgramPageConfig fileLength is 0");
                    return null;
                }
            } catch (Exception e) {
                SlugLog.e(TAG, "parse miniProgramPageConfig orror：" + e.getMessage());
                return null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        SlugLog.e(TAG, e);
                    }
                }
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return null;
    }

    /**
     * setStorage获取内容
     * @param context Context
     * @param miniProgramAppid 小程序id
     * @param userCode 用户code
     * @param key key
     */
    public static String getStorage(Context context, String miniProgramAppid, String userCode, String key) {
        String value = null;
        try {
            SlugLog.i(TAG, "start getStorage");
            // All three values are required because they form the file name and the lookup key;
            // any empty one returns null.
            if (SlugUtil.strIsEmpty(miniProgramAppid)
                    || SlugUtil.strIsEmpty(userCode)
                    || SlugUtil.strIsEmpty(key)) {
                SlugLog.e(TAG, "params error, miniProgramAppid:" + miniProgramAppid + ";userCode:" + userCode + ";field:" + key);
                return value;
            }
            // Each app id and user code pair gets its own file, for example app id "a1" and user
            // "u9" use "a1_u9".
            String configFileName = miniProgramAppid + "_" + userCode;
            // 从小程序配置文件获取该字段的本地信息
            String localConfig = SlugUtil.readLocalFile(context, configFileName);
            // 存在配置文件
            if (SlugUtil.strNotEmpty(localConfig)) {
                JSONObject jsonConfig = new JSONObject(localConfig);
                // An absent key returns null, the same as a missing file or a parse failure.
                if (jsonConfig.has(key)) {
                    value = jsonConfig.getString(key);
                }
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return value;
    }

    /**
     * setStorage存储内容
     * @param context Context
     * @param miniProgramAppid 小程序id
     * @param userCode 用户code
     * @param key key
     * @param value 对应的值，最大不超过1M
     */
    public static boolean setStorage(Context context, String miniProgramAppid, String userCode, String key, String value) {
        boolean result = false;
        try {
            SlugLog.i(TAG, "start setStorage");
            if (SlugUtil.strIsEmpty(miniProgramAppid)
                    || SlugUtil.strIsEmpty(userCode)
                    || SlugUtil.strIsEmpty(key)) {
                SlugLog.e(TAG, "params error, miniProgramAppid:" + miniProgramAppid + ";userCode:" + userCode + ";field:" + key);
                return result;
            }

            // 进行本次的键值对数据大小检查
            int curLen = 0;
            // An empty or null value counts as zero bytes and always passes the size check.
            if (!SlugUtil.strIsEmpty(value)) {
                curLen = value.getBytes("UTF-8").length;
            }

            // Measured in UTF-8 bytes, not characters: 400,000 three-byte characters are 1,200,000
            // bytes and are rejected even though under 1,048,576 characters.
            if (curLen > maxSizeKey) {
                // 最大允许存储量为 1M
                SlugLog.e(TAG, "setStorage failed, bytelen:" + curLen);
                return result;
            }

            // Same file naming as getStorage, so reads and writes for one pair meet in one file.
            String configFileName = miniProgramAppid + "_" + userCode;

            // 从小程序配置文件获取该字段的本地信息
            String localConfig = SlugUtil.readLocalFile(context, configFileName);
            JSONObject jsonConfig = null;
            // 存在配置文件
            if (SlugUtil.strNotEmpty(localConfig)) {
                // A corrupt existing file makes this throw, so nothing is written and false is
                // returned.
                jsonConfig = new JSONObject(localConfig);

                // Replaces any earlier value for this key; in org.json putting a null value
                // removes the key instead.
                jsonConfig.put(key, value);
                // 进行本次的总数据大小检查
                int totalLen = jsonConfig.toString().getBytes("UTF-8").length;

                // The total is the serialized object after this put, keys and quotes included;
                // going over 5,242,880 bytes rejects the whole write and leaves the file as it
                // was.
                if (totalLen > maxSizeStorage) {
                    // 最大允许存储量为 5M
                    SlugLog.e(TAG, "setStorage failed, totalbytes:" + totalLen);
                    return result;
                }
            } else {
                // A first write skips the total check, which the per-value check above already
                // bounds.
                jsonConfig = new JSONObject();
                jsonConfig.put(key, value);
            }
            // 写入对应小程序的对应字段信息

            String configJsonStr = jsonConfig.toString();
            SlugLog.i(TAG, "save local config:" + configJsonStr);
            // True only when the file write reports success.
            result = SlugUtil.writeLocalFile(context, configFileName, configJsonStr);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return result;
    }

    /**
     * setStorage删除内容
     * @param context Context
     * @param miniProgramAppid 小程序id
     * @param userCode 用户code
     * @param key key
     */
    public static boolean removeStorage(Context context, String miniProgramAppid, String userCode, String key) {
        boolean result = false;
        try {
            SlugLog.i(TAG, "start removeStorage");
            if (SlugUtil.strIsEmpty(miniProgramAppid)
                    || SlugUtil.strIsEmpty(userCode)
                    || SlugUtil.strIsEmpty(key)) {
                SlugLog.e(TAG, "params error, miniProgramAppid:" + miniProgramAppid + ";userCode:" + userCode + ";field:" + key);
                return result;
            }
            String configFileName = miniProgramAppid + "_" + userCode;

            // 从小程序配置文件获取该字段的本地信息
            String localConfig = SlugUtil.readLocalFile(context, configFileName);
            JSONObject jsonConfig = null;
            // 存在配置文件
            if (SlugUtil.strNotEmpty(localConfig)) {
                jsonConfig = new JSONObject(localConfig);
                // A missing file or a missing key returns false, so false does not always mean the
                // write failed.
                if (jsonConfig.has(key)) {
                    jsonConfig.remove(key);
                    String configJsonStr = jsonConfig.toString();
                    SlugLog.i(TAG, "save local config:" + configJsonStr);
                    // The remaining keys are written back as a whole new file content.
                    result = SlugUtil.writeLocalFile(context, configFileName, configJsonStr);
                }
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return result;
    }

    /**
     * setStorage清除本地内容
     * @param context Context
     * @param miniProgramAppid 小程序id
     * @param userCode 用户id
     */
    public static boolean clearStorage(Context context, String miniProgramAppid, String userCode) {
        boolean result = false;
        try {
            SlugLog.i(TAG, "start clearStorage");
            if (SlugUtil.strIsEmpty(miniProgramAppid)
                    || SlugUtil.strIsEmpty(userCode)) {
                SlugLog.e(TAG, "params error, miniProgramAppid:" + miniProgramAppid + ";userCode:" + userCode);
                return result;
            }
            String configFileName = miniProgramAppid + "_" + userCode;
            // Context.deleteFile removes the private app file by name and returns false if nothing
            // was deleted, so clearing an absent storage reports false.
            result = context.deleteFile(configFileName);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return result;
    }

    /**
     * setStorage获取信息
     * @param context Context
     * @param miniProgramAppid 小程序id
     * @param userCode 用户id
     */
    public static JSONObject getStorageInfo(Context context, String miniProgramAppid, String userCode) {
        // The defaults (no keys, currentSize 0, limitSize 5,242,880) are set first so that every
        // early return or exception still yields this same shape.
        JSONObject jsonValue = new JSONObject();
        try {
            SlugLog.i(TAG, "start getStorageInfo");
            JSONArray arrayKeys = new JSONArray();
            jsonValue.put("keys", arrayKeys);
            jsonValue.put("currentSize", 0);
            // 最大允许存储量为 5M
            jsonValue.put("limitSize", maxSizeStorage);

            if (SlugUtil.strIsEmpty(miniProgramAppid)
                    || SlugUtil.strIsEmpty(userCode)) {
                SlugLog.e(TAG, "params error, miniProgramAppid:" + miniProgramAppid + ";userCode:" + userCode);
                // Empty identifiers return the defaults instead of an error.
                return jsonValue;
            }
            String configFileName = miniProgramAppid + "_" + userCode;

            // 从小程序配置文件获取该字段的本地信息
            String localConfig = SlugUtil.readLocalFile(context, configFileName);
            JSONObject jsonConfig = null;
            // 存在配置文件
            if (SlugUtil.strNotEmpty(localConfig)) {
                jsonConfig = new JSONObject(localConfig);

                Iterator<String> iterator = jsonConfig.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    arrayKeys.put(key);
                }
                // currentSize is the byte length of the raw file text as stored, not of a
                // re-serialized copy, so it matches what setStorage last wrote.
                int totalLen = localConfig.getBytes("UTF-8").length;
                jsonValue.put("keys", arrayKeys);
                jsonValue.put("currentSize", totalLen);
                jsonValue.put("limitSize", maxSizeStorage);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return jsonValue;
    }

    /**
     * Runs the download through SlugUtil.requestGet and does the unzip and version recording in
     * the success callback, so the version is stored only after a successful unzip.
     */
    public static void downloadMiniProgramZip(final Context context, final String zipUrl, final String miniProgramAppid, final String version) {
        try {
            SlugLog.i(TAG, "start downloadMiniProgramZip");
            // Without a URL or app id nothing is requested and only an error is logged.
            if (!SlugUtil.strIsEmpty(zipUrl) && !SlugUtil.strIsEmpty(miniProgramAppid)) {
                // 请求小程序zip包
                SlugUtil.requestGet(zipUrl, new SlugUtil.RequestCallback() {
                    @Override
                    public String getParameter() throws IOException, SlugException {
                        // No request parameters are sent, so the URL alone identifies the archive.
                        return null;
                    }

                    @Override
                    public void successCallback(InputStream inputStream) throws IOException, SlugException {
                        InputStream is = null;
                        ZipInputStream zipStream = null;
                        try {
                            SlugLog.i(TAG, "start get miniprogram zip file successCallback");
                            is = inputStream;
                            // The response body is read as a zip stream and unpacked entry by
                            // entry by SlugUtil.UnZipFolder.
                            zipStream = new ZipInputStream(is);
                            // Fills the shared static folder path only when it is still null; a
                            // value already set elsewhere is kept as-is.
                            if (MinProgramConfig.localminiprogramDir == null) {
                                MinProgramConfig.localminiprogramDir = SlugUtil.getLocalDownLoadFilePath(context) + "miniprogramZip";
                            }
                            String currentMiniProgramDir = MinProgramConfig.localminiprogramDir + File.separator + miniProgramAppid;
                            // The target folder is the per-app folder where parseConfig later
                            // looks for mini-program.json.
                            boolean unzipSuccess = SlugUtil.UnZipFolder(zipStream, currentMiniProgramDir);
                            SlugLog.i(TAG, "unzipSuccess:" + unzipSuccess + "programappid:" + miniProgramAppid);
                            // 解压成功
                            if (unzipSuccess) {
                                // The version goes through the JSON overload, which merges into an
                                // existing entry and keeps its other fields.
                                JSONObject jsonInfo = new JSONObject();
                                jsonInfo.put(FIELD_VERSION, version);
                                MinProgramUtil.setLocalMiniProgramInfo(context, miniProgramAppid, jsonInfo);
                            }
                        } catch (Exception e) {
                            SlugLog.e(TAG, e);
                        } finally {
                            // Both the raw stream and the zip wrapper are closed, each in its own
                            // try, so a failure closing one does not skip the other.
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (Exception e) {
                                    SlugLog.e(TAG, e);
                                }
                            }
                            if (zipStream != null) {
                                try {
                                    zipStream.close();
                                } catch (Exception e) {
                                    SlugLog.e(TAG, e);
                                }
                            }
                        }
                    }

                    @Override
                    public void failedCallback(String errMsg) {
                        try {
                            SlugLog.e(TAG, "failedCallback, message:" + errMsg);
                        } catch (Exception e) {
                            SlugLog.e(TAG, e);
                        }
                    }
                });
            } else {
                // zip包连接为空
                SlugLog.e(TAG, "downloadMiniProgramZip error zipurl is " + zipUrl + "; miniProgramAppid:" + miniProgramAppid);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }
}

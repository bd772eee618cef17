/*
 * Reads plug-in settings from an asset file into one cached map, with typed getters that fall back
 * to a default when a key is missing or cannot be parsed. It also reads the application's
 * meta-data. Plug-in results are turned into JSON from their public fields and passed to the core
 * under an observer id and a sequence id. It returns from a plug-in screen to the game's main
 * activity and turns result codes into text. It also shrinks, saves and loads bitmaps; loading
 * runs on a worker thread that answers through a callback.
 */
package com.tencent.gcloud.msdk.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Patterns;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.core.MSDKCore;
import com.tencent.gcloud.msdk.core.MSDKInnerCallback;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plug-ins' tools: settings from assets/MSDKConfig.ini ("KEY = value" lines; ';' and '#'
 * start comments) and from the application's meta-data, results handed to the core as JSON,
 * sequence ids, the way back to the game's main activity, and bitmaps.
 */
public class IT {
    /**
     * Asset name, opened through the activity's AssetManager on the first config lookup.
     */
    private static final String CONFIG_FILE = "MSDKConfig.ini";
    /**
     * Parsed settings, null until the first lookup that has an activity. The map is fully built
     * before it is stored here, and the volatile field lets other threads see either null or the
     * complete map. Once stored it is never reloaded, even when the file failed to read.
     */
    private static volatile Map<String, String> config;

    /**
     * Whitespace counts as content: " " is not empty, so callers that need trimmed values must
     * trim them first.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNonEmpty(String value) {
        return !isEmpty(value);
    }

    public static String getConfig(String key, String defaultValue) {
        String value = configValue(key);
        return value == null ? defaultValue : value;
    }

    public static boolean getConfig(String key, boolean defaultValue) {
        String value = configValue(key);
        // Only "true" in any case, or "1", gives true; "yes" or "0" give false, and a missing or
        // empty value gives the default.
        return isEmpty(value) ? defaultValue : value.equalsIgnoreCase("true") || value.equals("1");
    }

    public static int getConfig(String key, int defaultValue) {
        try {
            // A missing key passes null, and parseInt(null) throws NumberFormatException just as
            // "12a" or an out-of-range number does, so all of these give the default.
            return Integer.parseInt(configValue(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long getConfig(String key, long defaultValue) {
        try {
            // Same rule as the int getter: null, non-numeric or out-of-range text gives the
            // default.
            return Long.parseLong(configValue(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** A module's debug switch, MSDK_<MODULE>_DEBUG. */
    public static boolean getDebugConfig(String module, boolean defaultValue) {
        // Locale.ROOT keeps the upper-casing independent of the device language; module "push"
        // reads the key MSDK_PUSH_DEBUG.
        return getConfig("MSDK_" + module.toUpperCase(Locale.ROOT) + "_DEBUG", defaultValue);
    }

    public static boolean isDebug() {
        return getConfig("MSDK_DEBUG", false);
    }

    public static String getConfigChannelID(String defaultValue) {
        return getConfig("MSDK_CHANNEL_ID", defaultValue);
    }

    /**
     * Loads the whole file on the first call that has an activity and answers every later call
     * from the cached map.
     */
    private static String configValue(String key) {
        Map<String, String> values = config;
        if (values == null) {
            Context context = MSDKPlatform.getActivity();
            // Without an activity nothing is cached, so a later call that has one still loads the
            // file; until then every key reads as missing.
            if (context == null) {
                return null;
            }
            values = new HashMap<>();
            try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                // Each line splits at its first '=': "MSDK_CHANNEL_ID = 100=a" gives the key
                // MSDK_CHANNEL_ID and the value "100=a". Lines with no '=', or with an empty key,
                // are skipped, and a key starting with ';' or '#' marks a commented-out line. A
                // repeated key keeps its last value.
                for (String line; (line = reader.readLine()) != null; ) {
                    int eq = line.indexOf('=');
                    String name = eq < 0 ? "" : line.substring(0, eq).trim();
                    if (!name.isEmpty() && !name.startsWith(";") && !name.startsWith("#")) {
                        values.put(name, line.substring(eq + 1).trim());
                    }
                }
            } catch (Exception e) {
                // A missing or unreadable file is logged, and the entries read before the failure,
                // possibly none, are still cached below, so the file is not read again.
                MSDKLog.e("make sure assets/" + CONFIG_FILE + " is readable: " + e);
            }
            config = values;
        }
        return values.get(key);
    }

    public static class Meta {
        /** The application's meta-data value as text, or defaultValue when absent. */
        public static String readFromAppLN(Context context, String name, String defaultValue) {
            try {
                Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA).metaData;
                Object value = meta == null ? null : meta.get(name);
                // Meta-data that is not text, such as an integer or a boolean, goes through
                // String.valueOf, so 5 reads as "5"; any failure, such as an unknown package,
                // gives the default.
                return value == null ? defaultValue : String.valueOf(value);
            } catch (Exception e) {
                MSDKLog.e("meta-data " + name + ": " + e);
                return defaultValue;
            }
        }
    }

    /** Hands a plug-in's result, its public fields as JSON, to the core for the observer. */
    public static void onPluginRetCallback(int observerID, Object ret, String seqID) {
        JSONObject json = new JSONObject();
        if (ret != null) {
            // getFields lists only public fields, inherited ones included; static fields are
            // skipped so that class constants do not reach the JSON.
            for (Field field : ret.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    try {
                        json.put(field.getName(), JSONObject.wrap(field.get(ret)));
                    } catch (JSONException | IllegalAccessException e) {
                        // A field that cannot be read or put is logged and left out, and the rest
                        // of the object is still sent.
                        MSDKLog.e("result field " + field.getName() + ": " + e);
                    }
                }
            }
        }
        MSDKLog.d("[ " + seqID + " ] observer " + observerID + " : " + json);
        // The core always receives JSON object text, "{}" when ret is null.
        MSDKCore.onPluginRetCallback(observerID, json.toString(), seqID);
    }

    public static String createSequenceId() {
        // Random UUID text of 36 characters, used to tag the log lines and results of one request.
        return UUID.randomUUID().toString();
    }

    public static String bundleToJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        // A null bundle gives "{}"; a key whose value cannot be put is logged and skipped.
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                try {
                    json.put(key, JSONObject.wrap(bundle.get(key)));
                } catch (JSONException e) {
                    MSDKLog.e("extra " + key + ": " + e);
                }
            }
        }
        return json.toString();
    }

    /** Opens the game's main activity (meta-data MSDK_MAIN_ACTIVITY) with the extras of src, and finishes from. */
    public static void goBackToMainActivity(Activity from, Intent src) {
        String main = Meta.readFromAppLN(from, "MSDK_MAIN_ACTIVITY", "");
        // An empty meta-data value falls back to the package's launch intent, which can be null; a
        // named class is used as given.
        Intent intent = isEmpty(main) ? from.getPackageManager().getLaunchIntentForPackage(from.getPackageName())
                : new Intent().setClassName(from, main);
        if (intent != null) {
            if (src != null && src.getExtras() != null) {
                intent.putExtras(src.getExtras());
            }
            // CLEAR_TOP with SINGLE_TOP returns to a main activity already in the task: it closes
            // the activities above it and delivers the intent to that activity's onNewIntent
            // instead of creating a second instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            from.startActivity(intent);
        }
        // from is finished even when no intent could be built.
        from.finish();
    }

    public static void reportPlugin(String msdkBuild, String pluginName, String pluginVersion, String seqID, String extra) {
        // Only writes a debug log line tagged with the sequence id.
        MSDKLog.d("[ " + seqID + " ] plugin " + pluginName + " " + pluginVersion + " (MSDK " + msdkBuild + ")");
    }

    public static void reportLog(String type, String seqID, String extraJson) {
        MSDKLog.d("[ " + seqID + " ] " + type + " " + extraJson);
    }

    /** The app's name as the QQ SDK's file provider authority starts with it: its package. */
    public static String getAppName(Context context) {
        return context.getPackageName();
    }

    public static String getRetMsg(int retCode) {
        switch (retCode) {
            case 0: return "success";
            case 2: return "user cancel";
            case 7: return "not supported";
            case 11: return "invalid argument";
            case 12: return "no permission";
            case 15: return "app not installed";
            case 16: return "app version too low";
            case 17: return "not initialized";
            // Codes outside the list give their number, so 3 reads "error 3".
            default: return "error " + retCode;
        }
    }

    /** The key's value in the JSON text, or "" when either is missing. */
    public static String getJsonString(String json, String key) {
        try {
            // optString turns values that are not text into text, so {"level":3} with the key
            // level gives "3".
            return new JSONObject(json).optString(key, "");
        } catch (JSONException | NullPointerException e) {
            return "";
        }
    }

    /** A new bitmap, the source scaled down until its JPEG encoding takes at most maxBytes. */
    public static Bitmap imageCompress(Bitmap source, int maxBytes) {
        float scale = 1f;
        // Each round scales the original source, not the previous result, by 1, 0.7, 0.49 and so
        // on, so JPEG losses never build up. A 1000x800 source that is too large at full size
        // tries 700x560, then 490x392, until its JPEG at quality 85 fits.
        while (true) {
            int width = Math.max(1, Math.round(source.getWidth() * scale));
            int height = Math.max(1, Math.round(source.getHeight() * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
            // createScaledBitmap returns the source itself when the size is unchanged, as in the
            // first round. The copy keeps the result a new bitmap, so recycling it later cannot
            // recycle the caller's source.
            if (scaled == source) {
                scaled = source.copy(Bitmap.Config.ARGB_8888, false);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
            // The 1x1 floor ends the loop even when maxBytes is zero or negative; the result is
            // then a 1x1 bitmap that is over the limit.
            if (out.size() <= maxBytes || (width == 1 && height == 1)) {
                return scaled;
            }
            // A rejected attempt is recycled at once, freeing its pixel memory before the next,
            // smaller one.
            scaled.recycle();
            scale *= 0.7f;
        }
    }

    /** Writes the bitmap as JPEG to <app files>/dir/prefix<millis>.jpg; null when it cannot. */
    public static File saveBitmapToLocal(Context context, Bitmap bitmap, String dir, String prefix, int quality) {
        try {
            File base = context.getExternalFilesDir(null);
            // Uses the app's external files folder when it is available and internal storage
            // otherwise, the same fallback FileUtils uses.
            File folder = new File(base != null ? base : context.getFilesDir(), dir);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                return null;
            }
            File file = new File(folder, prefix + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // quality goes straight to the JPEG encoder, from 0 to 100.
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            }
            return file;
        } catch (Exception e) {
            MSDKLog.e("save bitmap failed : " + e);
            return null;
        }
    }

    /**
     * Loads the image and the thumbnail (a URL is downloaded, anything else is a file) off the UI
     * thread and notifies the map of the paths that gave a bitmap; a failure of the load itself is
     * a result (9999).
     */
    public static void queryBitmap(final MSDKInnerCallback<HashMap<String, Bitmap>> callback, final String imagePath,
                                   final String thumbPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Bitmap> bitmaps = new HashMap<>();
                try {
                    for (String path : new String[]{imagePath, thumbPath}) {
                        // When the image and the thumbnail share a path, it is loaded once and
                        // appears once in the map.
                        if (isNonEmpty(path) && !bitmaps.containsKey(path)) {
                            // Text that Patterns.WEB_URL matches as a whole is downloaded;
                            // anything else is decoded as a local file path.
                            Bitmap bitmap = Patterns.WEB_URL.matcher(path).matches() ? download(path)
                                    : BitmapFactory.decodeFile(path);
                            // A path that gives no bitmap is logged and left out, so the map may
                            // hold two, one or no entries, and callers must check each key.
                            if (bitmap != null) {
                                bitmaps.put(path, bitmap);
                            } else {
                                MSDKLog.e("no image at " + path);
                            }
                        }
                    }
                } catch (Exception | OutOfMemoryError e) {
                    // An exception or OutOfMemoryError from the loop ends the thread with onResult
                    // instead of onNotify, so the callback hears one of the two. Both are called
                    // on this worker thread, not the UI thread.
                    callback.onResult(new MSDKRet(0, 9999, -1, "image load failed : " + e));
                    return;
                }
                callback.onNotify(bitmaps);
            }
        }, "MSDK-queryBitmap").start();
    }

    private static Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each time out after 10 s. An HTTP error status makes
            // getInputStream throw, and like any other failure here that returns null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            MSDKLog.e("download " + url + " failed : " + e);
            return null;
        } finally {
            // The connection is released on every path, after success or failure.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

/*
 * Static and instance helpers that report device facts to the engine side (build strings, CPU
 * frequency, governor and core count read from /sys and /proc, total memory, display size, storage
 * state, language) and perform small device actions such as vibrating, hiding system bars and
 * copying text. Methods that need a Context get it through GetContext, which returns the activity
 * UnityPlayer currently holds, so those calls work only once that activity exists. Many probes
 * catch their own exceptions and fall back to a fixed default rather than throw.
 */
package com.tencent.wedo.m3e;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Pattern;

public class m3eUtil {

    /**
     * Log tag shared by most methods here; copyTextToClipboard logs under the literal "m3eUtil"
     * instead.
     */
    public static String S_LOGTAG = "m3e";

    private static Activity GetContext() {
        return (UnityPlayer.currentActivity);
    }

    /**
     * Concatenates model, release and SDK level with no separators, e.g. "Pixel" + "10" + 29 gives
     * "Pixel1029", so the parts cannot be split back apart reliably.
     */
    public String getDeviceSpecShort() {
        String deviceSpec = "";
        try {
            deviceSpec += Build.MODEL;
            deviceSpec += Build.VERSION.RELEASE;
            deviceSpec += Build.VERSION.SDK_INT;
        } catch (Throwable t) {
            Log.e(S_LOGTAG, t.toString());
        }
        return deviceSpec;
    }

    public static String getDeviceModel() {
        String deviceSpec = "";
        try {
            deviceSpec += Build.MODEL;
        } catch (Throwable t) {
            Log.e(S_LOGTAG, t.toString());
        }
        return deviceSpec;
    }

    public static String getDeviceVersionRelease() {
        String deviceSpec = "";
        try {
            deviceSpec += Build.VERSION.RELEASE;
        } catch (Throwable t) {
            Log.e(S_LOGTAG, t.toString());
        }
        return deviceSpec;
    }

    public static String getDeviceVersionSDKInt() {
        String deviceSpec = "";
        try {
            deviceSpec += Build.VERSION.SDK_INT;
        } catch (Throwable t) {
            Log.e(S_LOGTAG, t.toString());
        }
        return deviceSpec;
    }

    /**
     * Returns -1 only if reading the build field throws.
     */
    public static int getAPILevel() {
        int iAPILevel = -1;
        try {
            iAPILevel = Build.VERSION.SDK_INT;
        } catch (Throwable t) {
            Log.e(S_LOGTAG, t.toString());
        }
        return iAPILevel;
    }

    public String getApkSourceDir() {
        return GetContext().getApplicationInfo().sourceDir;
    }

    /**
     * Runs cat on cpu0's cpuinfo_max_freq and parses the output as an integer; 800000 is returned
     * if the process cannot start or the text does not parse.
     */
    public static int getMaxCpuFreq() {
        String result = "";
        String[] args = { "/system/bin/cat",
                "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };

        ProcessBuilder cmd = new ProcessBuilder(args);
        Process process = null;
        int default_freq = 800000;
        try {
            process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[24];
            while (in.read(re) != -1) {
                result = result + new String(re);
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            return default_freq;
        }
        // Trimming strips the trailing newline so that, e.g., "1804800\n" parses to 1804800.
        result = result.trim();
        int ret = default_freq;
        try {
            ret = Integer.parseInt(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads only the first line of /proc/meminfo and takes its second whitespace-separated token,
     * e.g. "MemTotal:   3809364 kB" splits to ["MemTotal:", "3809364", "kB"] and yields 3809364.
     */
    public static long getTotalMemoryKB() {
        String file_path = "/proc/meminfo";
        String last_line = "";
        long retMem = 1024 * 256;
        try {
            FileReader fr = new FileReader(file_path);
            BufferedReader localBufferedReader = new BufferedReader(fr, 8192);

            last_line = localBufferedReader.readLine();

            String[] sArray = last_line.split("\\s+");
            for (String i : sArray) {
                // Logs each token under the whole line as tag, for inspecting the split.
                Log.i(last_line, i + '\t');
            }

            retMem = Integer.valueOf(sArray[1]).intValue();
            localBufferedReader.close();

        } catch (Exception e) {
            // Any failure (missing file, empty file, bad number) gives the 262144 KB default.
            retMem = 1024 * 256;
        }
        return retMem;
    }

    public static int getCoresNum() {
        // Starts at 1 so a failed or empty listing still reports one core.
        Integer ret = 1;

        class CpuFilter implements FileFilter {
            public boolean accept(File pathname) {
                // Check if filename is "cpu", followed by a
                // number
                if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }
        // get CPU core num
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());

            // If listFiles returns null, the NullPointerException is caught below and the default
            // 1 stands.
            ret = files.length;
        } catch (Exception e) {
        }

        return ret;
    }

    // language
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public int getDisplayWidth() {
        Display display = GetContext().getWindowManager().getDefaultDisplay();

        return display.getWidth();
    }

    public int getDisplayHeight() {
        Display display = GetContext().getWindowManager().getDefaultDisplay();

        return display.getHeight();
    }

    public boolean isSDCardAvailable() {
        String status = Environment.getExternalStorageState();

        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        }
        else {
            // Something else is wrong. It may be one of many other states, but
            // all we need
            // to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        // Returns true only for a read-write mount; a read-only mount sets available but not
        // writeable and still yields false.
        return (mExternalStorageAvailable && mExternalStorageWriteable);
    }

    private boolean detectOpenGLES20() {
        ActivityManager am = (ActivityManager) GetContext().getSystemService(Context.ACTIVITY_SERVICE);

        ConfigurationInfo info = am.getDeviceConfigurationInfo();

        // reqGlEsVersion holds the major version in the upper 16 bits and the minor in the lower,
        // so 0x20000 is 2.0 and a 3.0 device (0x30000) also passes.
        return (info.reqGlEsVersion >= 0x20000);
    }

    public boolean isCpuPowerSaveMode() {
        try {
            final String cpufreqDir = "/sys/devices/system/cpu/cpu0/cpufreq";

            Process process;
            String cmdstr = "cat " + cpufreqDir + "/scaling_governor";

            process = Runtime.getRuntime().exec(cmdstr);
            DataInputStream is = new DataInputStream(process.getInputStream());
            // Only the first line of the governor file is compared; readLine returns null on empty
            // output, which fails the equals check and gives false.
            String outstr = is.readLine();
            is.close();
            process.destroy();
            Log.i(S_LOGTAG, "m3eIsCpuPowerSave:" + outstr);

            // Only the exact governor name "powersave" counts; other governors such as "schedutil"
            // return false.
            if ("powersave".equals(outstr))
                return true;

        } catch (IOException e) {
            e.printStackTrace();
            Log.e(S_LOGTAG, "m3eIsCpuPowerSave Error!!");
        }

        return false;
    }

    public boolean doVibrate() {
        Vibrator vibrator = (Vibrator) GetContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 500 ms; the method reports true whenever the call does not throw.
        vibrator.vibrate(500);
        return true;
    }

    public void hideBottomUIMenu() {
        try {
            View decorView = GetContext().getWindow().getDecorView();
            // HONEYCOMB is API 11 and KITKAT API 19, so levels 12 to 18 only hide navigation, 19
            // and above also go fullscreen with sticky immersive mode, and 11 or lower leave the
            // bars unchanged.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // for new api versions.
                int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                decorView.setSystemUiVisibility(uiOptions);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void copyTextToClipboard(final String text) {

        Log.i("m3eUtil", "copyTextToClipboard start");

        // Clipboard access is posted to the main thread, so this method returns before the copy
        // happens and the "end" log does not mean the text is on the clipboard.
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ClipboardManager clipboard = (ClipboardManager) GetContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clip is labelled "playerId"; the label is metadata and does not change
                    // the copied text.
                    ClipData clip = ClipData.newPlainText("playerId", text);
                    clipboard.setPrimaryClip(clip);
                } catch (Exception e) {
                    Log.e("m3eUtil", e.toString(), e);
                }
            }
        });

        Log.i("m3eUtil", "copyTextToClipboard end");

    }

}

/*
 * Answers two questions about the device from the filesystem and Build fields: whether an su
 * binary exists in common system directories, and whether the device's strings match known
 * emulator markers.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.os.Build;

import com.belmeno.tgpatask.transceivertool.report.ReportBase;

import java.io.File;
import java.util.ArrayList;

public class DeviceInfoUtil {

    private static final String[] suSearchPaths = new String[]{
            "/system/bin/",
            "/system/xbin/",
            "/system/sbin/",
            "/sbin/",
            "/vendor/bin/"
    };
    /**
     * Returns true at the first directory that holds a regular file named su; a directory named su
     * does not count.
     */
    public static boolean isRooted() {
        boolean result = false;
        for(String searchPath:DeviceInfoUtil.suSearchPaths) {
            File file = new File(searchPath + "su");
            if(file.isFile() && file.exists()) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static boolean isRunningOnEmulator() {

        // First pass: case-sensitive substring checks on brand, device, product, hardware and
        // manufacturer.
        if (Build.BRAND.contains("generic") || Build.DEVICE.contains("generic") || Build.PRODUCT.contains("sdk")
                || Build.HARDWARE.contains("goldfish") || Build.MANUFACTURER.contains("Genymotion")
                || Build.PRODUCT.contains("vbox86p") || Build.DEVICE.contains("vbox86p") || Build.HARDWARE.contains("vbox86")) {
            return true;
        }

        ArrayList<String> em_arr = new ArrayList<>(20);
        em_arr.add("ttvm");
        em_arr.add("nox");
        em_arr.add("cancro");
        em_arr.add("intel");
        em_arr.add("vbox");
        em_arr.add("vbox86");
        em_arr.add("vbox86p");

        em_arr.add("android_x86");
        em_arr.add("sdk");
        em_arr.add("emulator");
        em_arr.add("netease");
        em_arr.add("android");
        em_arr.add("goldfish");
        em_arr.add("generic");
        em_arr.add("genymotion");

        String check = Build.HARDWARE;
        // Here the lowercased hardware string must equal a list entry exactly, so Goldfish matches
        // but goldfish_arm does not.
        if (  null != check && em_arr.contains(check.toLowerCase()) ) {
            return true;
        }
        // The model comes from ReportBase, so this test depends on whether its init has run and
        // what TDM reported.
        check = ReportBase.getInstance().getModel();
        if (null != check && (check.contains("sdk") || check.contains("emulator"))) {
            return true;
        }
        check = Build.MANUFACTURER;
        if (null != check && (check.contains("emulator") || check.contains("netease"))) {
            return true;
        }
        check = Build.BOARD;
        // Any board name containing android or goldfish counts as an emulator.
        if (null != check && (check.contains("android") || check.contains("goldfish"))) {
            return true;
        }
        return false;
    }

}

/*
 * Hands out identifiers produced by native calls, each guarded in turn by a native-library load, a
 * context check and a feature flag from DataStore, and returns a short error code string in place
 * of the id when a guard fails. Two raw ids are cached in static fields after the first successful
 * native call, under the class lock. A valid id is 66 characters: a two-character header followed
 * by a 64-character body, and the body is also saved in KeyValueStore under "XID" or "UID". The
 * prefix and type getters slice that header out of a fresh getUid or getXid result.
 */
package com.belmeno.mgpa.deviceid;

import android.content.Context;
import android.os.Build;

import com.belmeno.mgpa.TGPANative;
import com.belmeno.mgpa.data.DataStore;
import com.belmeno.mgpa.util.ConfigHolder;
import com.belmeno.mgpa.util.KeyValueStore;
import com.belmeno.mgpa.util.Logger;
import com.belmeno.mgpa.util.PermissionUtil;

/*
 * Error codes returned instead of an id: -9 native library not loaded, -10 no context,
 * -11 native call returned null, -12 id has an unexpected length, -13 feature disabled.
 */
public class DeviceIdProvider {
    /**
     * Set from TGPANative.yje the first time getPhoneId takes its native branch; a null result
     * leaves it null, so the next call tries again.
     */
    private static String cachedPhoneId;
    /**
     * Set from TGPANative.zkf and shared by the XID getters and by the UID path on older devices;
     * a null result is not cached either.
     */
    private static String cachedDeviceId;

    /**
     * On success returns the full 66-character id but stores only the 64-character body under
     * "XID". With no context it returns "-10" without reading the flag.
     */
    public static String getXid() {
        String result;
        if (!TGPANative.tryLoadLibrary()) {
            return "-9";
        }
        if (ConfigHolder.getContext() == null) {
            result = "-10";
        } else if (!isXidEnabled()) {
            return "-13";
        } else {
            result = getCachedDeviceId(ConfigHolder.getContext());
            if (result == null) {
                return "-11";
            }
            // A 66-character id minus its two-character header leaves the 64-character body kept
            // by substring(2).
            if (result.length() != 66) {
                return "-12";
            }
            KeyValueStore.putString("XID", result.substring(2));
        }
        return result;
    }

    /**
     * Unlike the id getters, the token flag is checked before the context, and the native result
     * is returned with no length check or caching.
     */
    public static String getDataByIndex(int i) {
        String result;
        if (!TGPANative.tryLoadLibrary()) {
            return "-9";
        }
        if (!isTokenEnabled()) {
            return "-13";
        }
        if (ConfigHolder.getContext() == null) {
            return "-10";
        }
        result = TGPANative.goa(ConfigHolder.getContext(), i);
        if (result == null) {
            result = "-11";
        }
        return result;
    }

    /**
     * Only devices below API 21 that hold READ_PHONE_STATE take the device id instead, so on those
     * devices UID and XID are the same value.
     */
    private static synchronized String getPhoneId(Context context) {
        String phoneId;
        if (Build.VERSION.SDK_INT >= 21 || !PermissionUtil.hasPermission("android.permission.READ_PHONE_STATE")) {
            if (cachedPhoneId == null) {
                cachedPhoneId = TGPANative.yje(context);
            }
            phoneId = cachedPhoneId;
        } else {
            phoneId = getCachedDeviceId(context);
        }
        return phoneId;
    }

    /**
     * Same checks as getXid, but returns the 64-character body rather than the full id.
     */
    public static String getXidBody() {
        String fullId;
        String result;
        if (!TGPANative.tryLoadLibrary()) {
            return "-9";
        }
        if (ConfigHolder.getContext() != null) {
            if (!isXidEnabled()) {
                return "-13";
            }
            fullId = getCachedDeviceId(ConfigHolder.getContext());
            if (fullId == null) {
                result = "-11";
            } else if (fullId.length() != 66) {
                result = "-12";
            } else {
                result = fullId.substring(2);
                KeyValueStore.putString("XID", result);
            }
            return result;
        }
        return "-10";
    }

    /**
     * The lock keeps the null check and the assignment together, so concurrent first callers do
     * not each store a separate native result.
     */
    private static synchronized String getCachedDeviceId(Context context) {
        if (cachedDeviceId == null) {
            cachedDeviceId = TGPANative.zkf(context);
        }
        return cachedDeviceId;
    }

    /**
     * Mirrors getXid for the phone id; a wrong length is logged together with the returned value.
     */
    public static String getUid() {
        String phoneId;
        if (!TGPANative.tryLoadLibrary()) {
            return "-9";
        }
        if (ConfigHolder.getContext() == null) {
            phoneId = "-10";
        } else if (!isUidEnabled()) {
            return "-13";
        } else {
            phoneId = getPhoneId(ConfigHolder.getContext());
            if (phoneId == null) {
                return "-11";
            }
            if (phoneId.length() != 66) {
                Logger.error("UID length is not right, ple check! errorid: " + phoneId);
                return "-12";
            }
            KeyValueStore.putString("UID", phoneId.substring(2));
        }
        return phoneId;
    }

    public static String getUidBody() {
        if (!TGPANative.tryLoadLibrary()) {
            return "-9";
        }
        if (ConfigHolder.getContext() != null) {
            if (!isUidEnabled()) {
                return "-13";
            }
            String phoneId = getPhoneId(ConfigHolder.getContext());
            if (phoneId == null) {
                return "-11";
            }
            if (phoneId.length() != 66) {
                Logger.error("UID length is not right, ple check! errorid: " + phoneId);
                return "-12";
            }
            String body = phoneId.substring(2);
            KeyValueStore.putString("UID", body);
            return body;
        }
        return "-10";
    }

    /**
     * Needs no context, only the loaded library and the debug flag.
     */
    public static synchronized String getDebugInfo() {
        String result;
        if (!TGPANative.tryLoadLibrary()) {
            return "-9";
        }
        if (!isDebugEnabled()) {
            return "-13";
        }
        result = TGPANative.dbg();
        if (result == null) {
            result = "-11";
        }
        return result;
    }

    /**
     * Every error code getUid can return, such as "-13", is shorter than 66 characters and maps to
     * "-1"; a valid id yields its first character.
     */
    public static String getUidPrefix() {
        String uid;
        return ConfigHolder.getContext() == null ? "-2" : (uid = getUid()).length() != 66 ? "-1" : uid.substring(0, 1);
    }

    public static String getUidType() {
        String uid;
        // Returns the second header character of a valid UID, for example 'b' from an id starting
        // "ab".
        return ConfigHolder.getContext() == null ? "-2" : (uid = getUid()).length() != 66 ? "-1" : uid.substring(1, 2);
    }

    public static String getXidPrefix() {
        String xid;
        // Returns both header characters of a valid XID, the part that getXidBody strips.
        return ConfigHolder.getContext() == null ? "-2" : (xid = getXid()).length() != 66 ? "-1" : xid.substring(0, 2);
    }

    private static boolean isDebugEnabled() {
        return DataStore.isDebugInfoEnabled();
    }

    private static boolean isXidEnabled() {
        return DataStore.isXidEnabled();
    }

    private static boolean isUidEnabled() {
        return DataStore.isUidEnabled();
    }

    private static boolean isTokenEnabled() {
        return DataStore.isTokenEnabled();
    }
}

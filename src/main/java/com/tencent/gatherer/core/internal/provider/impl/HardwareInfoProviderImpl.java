package com.tencent.gatherer.core.internal.provider.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.gatherer.core.HardwareInfoProvider;
import com.tencent.gatherer.core.ProviderMethodPriority;
import com.tencent.gatherer.core.ProviderResult;
import com.tencent.gatherer.core.internal.IBase;
import com.tencent.gatherer.core.internal.provider.InfoID;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the hardware values from the system: IMEI and IMSI from TelephonyManager (they need
 * READ_PHONE_STATE, and Android 10 and later refuse them to ordinary apps), the Android ID from
 * Settings.Secure and the model from Build. An empty value counts as not found.
 */
public class HardwareInfoProviderImpl implements HardwareInfoProvider, IBase {
    private static final String CACHE_FILE = "gatherer_hardware";
    private final Map<Integer, String> memoryCache = new ConcurrentHashMap<>();
    private Context context;

    @Override
    public void onInit(Context context) {
        this.context = context;
    }

    @InfoID(id = 101)
    @Override
    public ProviderResult getImei(ProviderMethodPriority priority) {
        return read(101, priority);
    }

    @InfoID(id = 104)
    @Override
    public ProviderResult getImsi(ProviderMethodPriority priority) {
        return read(104, priority);
    }

    @InfoID(id = 115)
    @Override
    public ProviderResult getAndroidId(ProviderMethodPriority priority) {
        return read(115, priority);
    }

    @InfoID(id = 117)
    @Override
    public ProviderResult getModel(ProviderMethodPriority priority) {
        return read(117, priority);
    }

    private ProviderResult read(int id, ProviderMethodPriority priority) {
        for (int source : priority.getSources()) {
            String value = null;
            try {
                if (source == ProviderMethodPriority.SOURCE_CACHE) {
                    value = memoryCache.get(id);
                    if (value == null) {
                        value = cacheFile().getString(String.valueOf(id), null);
                    }
                } else if (source == ProviderMethodPriority.SOURCE_INTERFACE) {
                    value = fromSystem(id);
                    if (!TextUtils.isEmpty(value) && priority.cacheInMemoryWhenSuccessed()) {
                        memoryCache.put(id, value);
                    }
                    if (!TextUtils.isEmpty(value) && priority.cacheInFileWhenSuccessed()) {
                        cacheFile().edit().putString(String.valueOf(id), value).apply();
                    }
                }
            } catch (Exception e) {
                Log.w("Gatherer", "read " + id + ": " + e);
            }
            if (!TextUtils.isEmpty(value)) {
                return new ProviderResult(true, value);
            }
        }
        return new ProviderResult(false, null);
    }

    private SharedPreferences cacheFile() {
        return context.getSharedPreferences(CACHE_FILE, Context.MODE_PRIVATE);
    }

    private String fromSystem(int id) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (id) {
            case 101:
                return Build.VERSION.SDK_INT >= 26 ? telephony.getImei() : telephony.getDeviceId();
            case 104:
                return telephony.getSubscriberId();
            case 115:
                return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            default:
                return Build.MODEL;
        }
    }
}

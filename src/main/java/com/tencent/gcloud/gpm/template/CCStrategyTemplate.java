package com.tencent.gcloud.gpm.template;

import com.tencent.gcloud.gpm.jni.GPMNativeHelper;

/**
 * A module's cloud-control strategy: its module and feature switches, and typed lookups of the
 * cloud-control settings, each answering its default when the setting is absent.
 */
public abstract class CCStrategyTemplate {

    public abstract boolean checkModuleEnabled();

    public abstract boolean isFeatureEnabled(String feature);

    public boolean getBool(String key, boolean defValue) {
        return GPMNativeHelper.getBoolByCCService(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return GPMNativeHelper.getIntByCCService(key, defValue);
    }

    /**
     * The service may hand back defValue itself, so a null result (a null default included) is
     * replaced with valueIfNull.
     */
    public String getString(String key, String defValue, String valueIfNull) {
        String value = GPMNativeHelper.getStringByCCService(key, defValue);
        return value == null ? valueIfNull : value;
    }
}

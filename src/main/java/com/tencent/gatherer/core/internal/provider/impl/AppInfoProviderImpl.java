package com.tencent.gatherer.core.internal.provider.impl;

import android.content.Context;

import com.tencent.gatherer.core.AppInfoProvider;
import com.tencent.gatherer.core.internal.IBase;

/**
 * The AppInfoProvider registered by GathererCoreContext; it has no value to read yet.
 */
public class AppInfoProviderImpl implements AppInfoProvider, IBase {
    @Override
    public void onInit(Context context) {
    }
}

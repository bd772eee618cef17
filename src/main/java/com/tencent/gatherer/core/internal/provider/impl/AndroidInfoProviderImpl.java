package com.tencent.gatherer.core.internal.provider.impl;

import android.content.Context;

import com.tencent.gatherer.core.AndroidInfoProvider;
import com.tencent.gatherer.core.internal.IBase;

/**
 * The AndroidInfoProvider registered by GathererCoreContext; it has no value to read yet.
 */
public class AndroidInfoProviderImpl implements AndroidInfoProvider, IBase {
    @Override
    public void onInit(Context context) {
    }
}

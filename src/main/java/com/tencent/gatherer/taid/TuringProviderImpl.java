package com.tencent.gatherer.taid;

import android.content.Context;

import com.tencent.gatherer.core.TuringProvider;
import com.tencent.gatherer.core.internal.IBase;

/**
 * The TuringProvider that TAIDSDK.init registers; it has no value to read yet.
 */
public class TuringProviderImpl implements TuringProvider, IBase {
    @Override
    public void onInit(Context context) {
    }
}

package com.tencent.gatherer.core.internal;

import android.content.Context;

/**
 * Implemented by every class registered with GathererCoreContext; onInit runs once, before the
 * instance is handed out.
 */
public interface IBase {
    void onInit(Context context);
}

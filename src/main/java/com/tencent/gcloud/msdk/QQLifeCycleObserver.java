/*
 * Forwards only two lifecycle events, activity results and destroy, to every handler in the shared
 * static map. Every other lifecycle call is ignored. Each forward walks a snapshot of the map, so
 * handlers may change the map while the walk runs.
 */
package com.tencent.gcloud.msdk;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.tencent.gcloud.msdk.core.interfaces.IActivityEventHandler;
import com.tencent.gcloud.msdk.core.interfaces.ILifeCycle;

/**
 * Hands the main activity's results (the QQ SDK answers through them) and its end to the QQ
 * handlers waiting in mQQMessageQueue.
 */
public class QQLifeCycleObserver implements ILifeCycle {
    /**
     * Static and public, so one map is shared by every observer instance and can be changed by any
     * code.
     */
    public static SparseArray<IActivityEventHandler> mQQMessageQueue = new SparseArray<IActivityEventHandler>();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // a copy, since handlers remove themselves
        SparseArray<IActivityEventHandler> clone = mQQMessageQueue.clone();
        for (int i = 0; i < clone.size(); i++) {
            // Handlers are reached in ascending key order, since SparseArray keeps its keys
            // sorted. Every handler gets every result, whatever its request code.
            clone.valueAt(i).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // Same snapshot walk as above, so a handler removing itself during destroy does not shift
        // the indices of the walk.
        SparseArray<IActivityEventHandler> clone = mQQMessageQueue.clone();
        for (int i = 0; i < clone.size(); i++) {
            clone.valueAt(i).onDestroy();
        }
    }

    /**
     * The remaining callbacks do nothing; the waiting handlers hear only results and destroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}

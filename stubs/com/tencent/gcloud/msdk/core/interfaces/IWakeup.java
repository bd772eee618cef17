// Stand-in for the sign-in SDK core's wake-up observer: an intent that started or woke the game.
package com.tencent.gcloud.msdk.core.interfaces;

import android.content.Intent;

public interface IWakeup {
    void notifyReceiveIntent(Intent intent);
}

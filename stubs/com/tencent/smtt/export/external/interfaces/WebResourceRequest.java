// Stand-in for the X5 resource request (com.tencent.smtt.export.external.interfaces).
package com.tencent.smtt.export.external.interfaces;

import android.net.Uri;

public interface WebResourceRequest {
    Uri getUrl();

    boolean isForMainFrame();
}

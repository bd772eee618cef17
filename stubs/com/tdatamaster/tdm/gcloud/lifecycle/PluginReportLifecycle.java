// Stand-in for the TDM SDK's GCloud lifecycle observer, which WeDoActivity registers by name:
// plain. Its onCreate initialises the TDM stand-in (com.tencent.tdm.TDataMaster) with the activity.
package com.tdatamaster.tdm.gcloud.lifecycle;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.tdm.TDataMaster;

public class PluginReportLifecycle {
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        TDataMaster.getInstance().initialize(activity);
    }
}

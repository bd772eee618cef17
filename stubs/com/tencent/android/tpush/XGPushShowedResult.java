// Stand-in for the XG push SDK's result for a notification that was shown.
package com.tencent.android.tpush;

public class XGPushShowedResult extends XGPushMessage {
    public XGPushShowedResult(String title, String content, String customContent) {
        super(title, content, customContent);
    }
}

// Stand-in for the XG push SDK's result for a notification that the user clicked.
package com.tencent.android.tpush;

public class XGPushClickedResult extends XGPushMessage {
    public XGPushClickedResult(String title, String content, String customContent) {
        super(title, content, customContent);
    }
}

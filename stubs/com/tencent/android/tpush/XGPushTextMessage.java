// Stand-in for the XG push SDK's pass-through (text) message.
package com.tencent.android.tpush;

public class XGPushTextMessage extends XGPushMessage {
    public XGPushTextMessage(String title, String content, String customContent) {
        super(title, content, customContent);
    }
}

package com.tencent.xfight.wxapi;

import com.tencent.gcloud.msdk.WeChatAgentActivity;

/**
 * The activity that WeChat answers, by its name: the app's package + ".wxapi.WXEntryActivity".
 */
public class WXEntryActivity extends WeChatAgentActivity {
}

// Stand-in for the sign-in SDK's WeChat QR-code login (part of its core): plain. The QR code and
// the sign-in behind it come from WeChat's service, which is not here: showQRCode answers the
// login observer (101) with code 7, not supported here.
package com.tencent.gcloud.msdk.qrcode;

import android.util.Log;

import com.tencent.gcloud.msdk.api.login.MSDKLoginRet;
import com.tencent.gcloud.msdk.core.MSDKCore;
import com.tencent.gcloud.msdk.tools.IT;

public class QRLogin {
    private final String seqID;

    private QRLogin(String seqID) {
        this.seqID = seqID;
    }

    public static QRLogin getInstance(String seqID) {
        return new QRLogin(seqID);
    }

    public void showQRCode(String nonce, String timestamp, String signature, String extraScope) {
        Log.i("QRLogin", "[ " + seqID + " ] QR code asked, nonce " + nonce + ", time " + timestamp);
        IT.onPluginRetCallback(101, new MSDKLoginRet(MSDKCore.QR_CODE_LOGIN, 7, -1,
                "no WeChat QR sign-in service here"), seqID);
    }
}

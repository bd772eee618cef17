// Stand-in for the sign-in SDK core's question to a login plug-in: does it log in by QR code?
package com.tencent.gcloud.msdk.core.login;

public interface QRCodeLoginInterface {
    boolean isQRCodeLoginPluginEnabled(String seqID);
}

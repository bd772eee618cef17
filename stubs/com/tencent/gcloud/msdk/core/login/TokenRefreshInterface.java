// Stand-in for the sign-in SDK core's question to a login plug-in: refresh its token by itself?
package com.tencent.gcloud.msdk.core.login;

public interface TokenRefreshInterface {
    boolean isTokenAutoRefreshEnabled(String seqID);
}

// Stand-in for the Midas billing SDK's payment callback (plain): the two calls the SDK makes.
package com.tencent.midas.api;

public interface IAPMidasPayCallBack {
    void MidasPayCallBack(APMidasResponse response);

    void MidasPayNeedLogin();
}

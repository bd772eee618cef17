/*
 * Runs MidasWrap.launchPay under Robolectric and reads the message it would pass on from the log
 * tag "Unity". The tests check the JSON it builds: the request's context fields, with quotes and
 * backslashes escaped and a null pfKey written as "null", followed by a result word. The first
 * test runs against the billing API unshadowed, which ends in "fail". The second swaps in
 * AnsweringBilling through the Robolectric shadows config and maps each result code, or a login
 * request, to its word.
 */
package com.tencent.pandora;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tencent.midas.api.APMidasPayAPI;
import com.tencent.midas.api.APMidasResponse;
import com.tencent.midas.api.IAPMidasPayCallBack;
import com.tencent.midas.api.request.APMidasGoodsRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MidasWrapTest {
    @Test
    public void paymentAnswersTheCallbackObjectWithItsContextAndAnUnpaidResult() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears log lines left by activity setup, so the single "Unity" entry counted below can
        // only come from launchPay.
        ShadowLog.clear();
        // openKey carries a quote and a backslash and pfKey is null, so that escaping and the null
        // case in the context JSON are both checked.
        MidasWrap.launchPay(activity, "test", "1450000001", "oid", "k\"ey\\", "oid", "kp_actoken", "1",
                "pf", null, "http://127.0.0.1/token", "PayGO", "OnPay");
        // Runs whatever launchPay posted to the main looper before the log is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("Unity");
        assertEquals(1, sent.size());
        assertEquals("UnitySendMessage PayGO.OnPay: {\"context\":{\"offerId\":\"1450000001\",\"openId\":\"oid\","
                + "\"openKey\":\"k\\\"ey\\\\\",\"sessionId\":\"oid\",\"sessionType\":\"kp_actoken\",\"zoneId\":\"1\","
                + "\"pf\":\"pf\",\"pfKey\":\"null\",\"goodsTokenUrl\":\"http://127.0.0.1/token\",\"tokenType\":\"1\"},"
                + "\"result\":\"fail\"}", sent.get(0).msg);
    }

    /** Billing that answers with a given code, or asks for a login: it lives among the tests alone. */
    @Implements(APMidasPayAPI.class)
    public static class AnsweringBilling {
        /**
         * Result code handed to the callback; null makes the shadow ask for a login instead. It is
         * static because shadow methods are static, and each loop pass in the test sets it before
         * calling launchPay.
         */
        static Integer code;

        @Implementation
        public static void launchPay(Activity activity, APMidasGoodsRequest request, IAPMidasPayCallBack callBack) {
            if (code == null) {
                callBack.MidasPayNeedLogin();
            } else {
                APMidasResponse response = new APMidasResponse();
                response.resultCode = code;
                callBack.MidasPayCallBack(response);
            }
        }
    }

    @Test
    @Config(shadows = AnsweringBilling.class, instrumentedPackages = "com.tencent.midas")
    public void eachBillingAnswerIsReportedUnderItsOwnResult() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> results = new ArrayList<>();
        // 0, 2, 3 and null map in order to success, cancel, fail and expire, as the final
        // assertion lists.
        for (Integer code : new Integer[]{0, 2, 3, null}) {
            AnsweringBilling.code = code;
            ShadowLog.clear();
            MidasWrap.launchPay(activity, "test", "1", "o", "k", "o", "t", "1", "pf", "pk", "u", "PayGO", "OnPay");
            String msg = ShadowLog.getLogsForTag("Unity").get(0).msg;
            // Keeps the text after the message's last colon, which is the quoted result and its
            // closing brace, e.g. "success"} for code 0.
            results.add(msg.substring(msg.lastIndexOf(':') + 1));
        }
        assertEquals("[\"success\"}, \"cancel\"}, \"fail\"}, \"expire\"}]", results.toString());
    }
}

// Stand-in for the Midas billing SDK's payment result (plain): the result code only.
package com.tencent.midas.api;

public class APMidasResponse {
    /** The code this stand-in answers: the payment was not made. */
    public static final int PAYRESULT_ERROR = -1;

    public int resultCode;
}

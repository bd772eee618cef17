package com.belmeno.mgpa.data;

/**
 * Result of the vendor support check.
 */
public enum ResultCode {
    VMP_SUCCESS,
    VMP_FAILED,
    TGPA_BINDER_AUTH_FAILED,
    TGPA_BINDER_NOT_SUPPORT
}

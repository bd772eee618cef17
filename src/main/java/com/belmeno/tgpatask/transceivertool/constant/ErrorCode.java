package com.belmeno.tgpatask.transceivertool.constant;

/**
 * Result codes of the SDK's calls and tasks. SUCCESS is 0 and every error is non-zero; none of
 * them is 1, 2 or -1, which NetLatencyMonitor returns as they are.
 */
public enum ErrorCode {
    SUCCESS(0),
    ERROR_PARAM_TASK_INVALID(1001),
    ERROR_PARAM_REQ_INVALID(1002),
    ERROR_CONFIG_FUNC_CLOSE(1101),
    ERROR_CONFIG_PARAM_INVALID(1102),
    ERROR_STATUS_UNSUPPORT(1201),
    ERROR_TASK_OVER_MAXIMUM(1202),
    ERROR_TASK_FAIL_UNKNOWN(1203),
    ERROR_DATA_INIT_INVALID(1301),
    ERROR_DATA_DNS_PARSE(1302),
    ERROR_HTTP_RESP_NULL(1401),
    ERROR_HTTP_RESP_INVALID(1402),
    ERROR_AUTH_COS(1403),
    ERROR_REPORTER_EXE_FAIL(1501),
    ERROR_REPORTER_UNAVAIL(1502),
    ERROR_REPORTER_METHOD_UNSUPPORT(1503);

    private final int key;

    ErrorCode(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    public String getKeyStr() {
        return String.valueOf(key);
    }
}

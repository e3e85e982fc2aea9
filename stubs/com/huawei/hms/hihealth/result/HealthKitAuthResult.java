package com.huawei.hms.hihealth.result;

/** Stand-in for HMS Health Kit's HealthKitAuthResult: the authorization page's error code (0: granted). */
public class HealthKitAuthResult {
    private final int errorCode;

    public HealthKitAuthResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isSuccess() {
        return errorCode == 0;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

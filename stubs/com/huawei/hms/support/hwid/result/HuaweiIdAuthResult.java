package com.huawei.hms.support.hwid.result;

/** Stand-in for HMS Core's HuaweiIdAuthResult: the sign-in page's answer, its status code (0: signed in). */
public class HuaweiIdAuthResult {
    private final int status;

    public HuaweiIdAuthResult(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public boolean isSuccess() {
        return status == 0;
    }
}

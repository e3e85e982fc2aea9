package com.huawei.hms.support.hwid.result;

/** Stand-in for HMS Core's AuthHuaweiId: a signed-in Huawei ID account. */
public class AuthHuaweiId {
    private final String openId;

    public AuthHuaweiId(String openId) {
        this.openId = openId;
    }

    public String getOpenId() {
        return openId;
    }
}

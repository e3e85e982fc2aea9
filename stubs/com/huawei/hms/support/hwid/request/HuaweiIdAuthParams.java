package com.huawei.hms.support.hwid.request;

import com.huawei.hms.support.api.entity.auth.Scope;

import java.util.List;

/** Stand-in for HMS Core's HuaweiIdAuthParams: what a Huawei ID sign-in asks for (its scopes). */
public class HuaweiIdAuthParams {
    private final List<Scope> scopeList;

    HuaweiIdAuthParams(List<Scope> scopeList) {
        this.scopeList = scopeList;
    }

    public List<Scope> getScopeList() {
        return scopeList;
    }
}

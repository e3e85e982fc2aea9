package com.huawei.hms.support.hwid.request;

import com.huawei.hms.support.api.entity.auth.Scope;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for HMS Core's HuaweiIdAuthParamsHelper, the builder of HuaweiIdAuthParams. The sign-in
 * stand-in issues no tokens, so asking for the ID token, ID or access token changes nothing.
 */
public class HuaweiIdAuthParamsHelper {
    private List<Scope> scopeList = new ArrayList<>();

    public HuaweiIdAuthParamsHelper setIdToken() { return this; }

    public HuaweiIdAuthParamsHelper setId() { return this; }

    public HuaweiIdAuthParamsHelper setAccessToken() { return this; }

    public HuaweiIdAuthParamsHelper setScopeList(List<Scope> scopeList) { this.scopeList = scopeList; return this; }

    public HuaweiIdAuthParams createParams() { return new HuaweiIdAuthParams(scopeList); }
}

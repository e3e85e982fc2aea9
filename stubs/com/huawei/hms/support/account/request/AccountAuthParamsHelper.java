package com.huawei.hms.support.account.request;

import com.huawei.hms.support.api.entity.auth.Scope;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for HMS Core's AccountAuthParamsHelper, the builder of AccountAuthParams. The sign-in
 * stand-in issues no tokens, so asking for the access token changes nothing.
 */
public class AccountAuthParamsHelper {
    private List<Scope> scopeList = new ArrayList<>();

    public AccountAuthParamsHelper setAccessToken() { return this; }

    public AccountAuthParamsHelper setScopeList(List<Scope> scopeList) { this.scopeList = scopeList; return this; }

    public AccountAuthParams createParams() { return new AccountAuthParams(scopeList); }
}

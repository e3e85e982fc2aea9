package com.huawei.hms.support.account.request;

import com.huawei.hms.support.api.entity.auth.Scope;

import java.util.List;

/** Stand-in for HMS Core's AccountAuthParams: what an account authorization asks for (its scopes). */
public class AccountAuthParams {
    private final List<Scope> scopeList;

    AccountAuthParams(List<Scope> scopeList) {
        this.scopeList = scopeList;
    }

    public List<Scope> getScopeList() {
        return scopeList;
    }
}

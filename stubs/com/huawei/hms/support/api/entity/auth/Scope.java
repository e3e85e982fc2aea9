package com.huawei.hms.support.api.entity.auth;

/** Stand-in for HMS Core's Scope: one permission, by its URI, asked for at sign-in. */
public class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    public String getScopeUri() {
        return scopeUri;
    }
}

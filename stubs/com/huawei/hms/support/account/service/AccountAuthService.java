package com.huawei.hms.support.account.service;

import com.huawei.hms.support.api.entity.auth.Scope;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

import java.util.List;

/**
 * Stand-in for HMS Core's account authorization service (not rebuilt): the newer face of the same
 * Huawei ID sign-in service, sharing its signed-in account.
 */
public class AccountAuthService extends HuaweiIdAuthService {
    public AccountAuthService(List<Scope> scopeList) {
        super(scopeList);
    }
}

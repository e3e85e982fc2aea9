package com.huawei.hms.support.hwid.service;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.api.entity.auth.Scope;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for HMS Core's Huawei ID sign-in service (not rebuilt). It keeps the one account signed
 * in on this device: silent sign-in gives it, or fails while nobody is signed in; the sign-in page
 * (started from getSignInIntent, answered through HuaweiIdAuthAPIManager) signs one in.
 */
public class HuaweiIdAuthService {
    /** The sign-in page's action; its Intent carries the asked scope URIs under EXTRA_SCOPES. */
    public static final String ACTION_SIGN_IN = "com.huawei.hms.support.hwid.SIGN_IN";
    public static final String EXTRA_SCOPES = "scopes";
    /** Status of a silent sign-in while nobody is signed in. */
    public static final int SIGN_IN_REQUIRED = 2001;

    private static AuthHuaweiId signedIn;

    private final List<Scope> scopeList;

    public HuaweiIdAuthService(List<Scope> scopeList) {
        this.scopeList = scopeList;
    }

    /** Signs the account in; the sign-in page's answer does this. */
    public static void signIn(AuthHuaweiId account) {
        signedIn = account;
    }

    public Intent getSignInIntent() {
        ArrayList<String> uris = new ArrayList<>();
        for (Scope scope : scopeList) {
            uris.add(scope.getScopeUri());
        }
        return new Intent(ACTION_SIGN_IN).putStringArrayListExtra(EXTRA_SCOPES, uris);
    }

    public Task<AuthHuaweiId> silentSignIn() {
        if (signedIn == null) {
            return Task.fromException(new ApiException(SIGN_IN_REQUIRED, "sign in required"));
        }
        return Task.fromResult(signedIn);
    }

    public Task<Void> cancelAuthorization() {
        signedIn = null;
        return Task.fromResult(null);
    }
}

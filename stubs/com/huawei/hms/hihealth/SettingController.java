package com.huawei.hms.hihealth;

import android.content.Intent;

import com.huawei.hms.hihealth.result.HealthKitAuthResult;

/**
 * Stand-in for HMS Health Kit's SettingController. requestAuthorizationIntent gives the Health Kit
 * authorization page's Intent with the asked scopes; the page answers with its error code
 * (0: granted) under EXTRA_ERROR_CODE.
 */
public class SettingController {
    public static final String ACTION_AUTH = "com.huawei.hms.hihealth.AUTHORIZATION";
    public static final String EXTRA_SCOPES = "scopes";
    public static final String EXTRA_ENABLE_HEALTH_AUTH = "enableHealthAuth";
    public static final String EXTRA_ERROR_CODE = "errorCode";
    /** Error code of an answer that carries none. */
    public static final int NO_ANSWER = -1;

    public Intent requestAuthorizationIntent(String[] scopes, boolean enableHealthAuth) {
        return new Intent(ACTION_AUTH).putExtra(EXTRA_SCOPES, scopes)
                .putExtra(EXTRA_ENABLE_HEALTH_AUTH, enableHealthAuth);
    }

    public HealthKitAuthResult parseHealthKitAuthResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        return new HealthKitAuthResult(data.getIntExtra(EXTRA_ERROR_CODE, NO_ANSWER));
    }
}

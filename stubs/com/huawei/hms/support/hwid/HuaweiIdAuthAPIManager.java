package com.huawei.hms.support.hwid;

import android.content.Intent;

import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.result.HuaweiIdAuthResult;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

/**
 * Stand-in for HMS Core's HuaweiIdAuthAPIManager, which reads the sign-in page's answer. The page
 * answers with the account's open ID under EXTRA_OPEN_ID when one signed in, else with its status
 * code under EXTRA_STATUS; no answer at all is a cancelled sign-in.
 */
public class HuaweiIdAuthAPIManager {
    public static final String EXTRA_OPEN_ID = "openId";
    public static final String EXTRA_STATUS = "status";
    public static final int SIGN_IN_CANCELLED = 2012;

    public static class HuaweiIdAuthAPIService {
        public static HuaweiIdAuthResult parseHuaweiIdFromIntent(Intent data) {
            if (data == null) {
                return new HuaweiIdAuthResult(SIGN_IN_CANCELLED);
            }
            String openId = data.getStringExtra(EXTRA_OPEN_ID);
            if (openId == null) {
                return new HuaweiIdAuthResult(data.getIntExtra(EXTRA_STATUS, SIGN_IN_CANCELLED));
            }
            HuaweiIdAuthService.signIn(new AuthHuaweiId(openId));
            return new HuaweiIdAuthResult(0);
        }
    }
}

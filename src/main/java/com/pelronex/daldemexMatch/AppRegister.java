/*
 * Receiver that, on any broadcast delivered to it, creates a WeChat API instance and registers the
 * configured app ID with the WeChat SDK.
 */
package com.pelronex.daldemexMatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        final IWXAPI api = WXAPIFactory.createWXAPI(context,null);
        api.registerApp(Constants.APP_ID);

    }
}

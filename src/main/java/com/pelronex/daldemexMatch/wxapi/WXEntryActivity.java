/*
 * Receives WeChat SDK callbacks for login. It passes the result of an auth request to a Unity
 * object and then closes the activity. Both onCreate and onNewIntent hand the current intent to
 * the SDK, which calls back into onReq or onResp.
 */
package com.pelronex.daldemexMatch.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelronex.daldemexMatch.Constants;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

/**
 * 微信登录
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Public and mutable, so the Unity target and method can be changed before a login starts.
     */
    public static String GameObjectName = "GameObjectName";
    public static String CallBackFuncName = "WXPayCallback";

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Constants.APP_ID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replaces the stored intent so that getIntent returns the newest one.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Incoming requests are ignored.
        switch (req.getType()) {
            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d("TAG", "+++++resp.getType() " + resp.getType());
        int type = resp.getType();
        // Only auth responses are forwarded. Every response, of any type, closes the activity.
        if (type == ConstantsAPI.COMMAND_SENDAUTH) {
            onSendAuthResp(resp);
        }
        finish();
    }

    public void onSendAuthResp(BaseResp base) {
        int errorCode = base.errCode;
        Log.d("TAG", "++++++++++errorCode " + errorCode);
        // The Unity message is "errCode;code". For example, success with code xyz sends "0;xyz".
        String code = ((SendAuth.Resp) base).code;
        UnityPlayer.UnitySendMessage(GameObjectName, CallBackFuncName, errorCode + ";" + code);
    }
}

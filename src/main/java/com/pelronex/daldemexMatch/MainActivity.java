/*
 * Unity activity that adds WeChat entry points callable from Unity: payment, image sharing and
 * login. Payment is handed to PayActivity through intent extras and sharing to WechatUtils, while
 * login sends an auth request whose reply later reaches WXEntryActivity, which uses the names
 * stored here.
 */
package com.pelronex.daldemexMatch;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.pelronex.daldemexMatch.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void WeChatPay(String prepayid ,String packageName, String noncestr,
                          String timestamp, String sign, String appid, String partnerid){
        Context mainCon = UnityPlayer.currentActivity.getApplicationContext();

        Intent intent = new Intent(mainCon, PayActivity.class);
        // Needed because the activity is started from the application context, not from an
        // activity; the extra keys below must match the ones PayActivity reads.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("prepayId", prepayid);
        intent.putExtra("package", packageName);
        intent.putExtra("nonceStr", noncestr);
        intent.putExtra("timeStamp", timestamp);
        intent.putExtra("sign", sign);
        intent.putExtra("partnerId", partnerid);
        intent.putExtra("appId", appid);



        mainCon.startActivity(intent);
    }

    public void shareImage(String filepath, int scene){
        Context mainCon = UnityPlayer.currentActivity.getApplicationContext();

        WechatUtils.getInstance().shareImage(mainCon,filepath,scene);
    }

    public void openWechatLogin(String gameObject, String callbackFuncName){
        Context mainCon = UnityPlayer.currentActivity.getApplicationContext();
        boolean wechatAvilible = WechatUtils.getInstance()
                .getIWXAPI(mainCon).isWXAppInstalled();
        // When WeChat is not installed, Unity gets "404;" on the caller's own object and method,
        // and no request is sent.
        if (!wechatAvilible){
            UnityPlayer.UnitySendMessage(gameObject,callbackFuncName, "404;");
            return;
        }
        // 在这里记录下参数，等待WXEntryActivity回调时发消息给Unity
        WXEntryActivity.GameObjectName = gameObject;
        WXEntryActivity.CallBackFuncName = callbackFuncName;

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk";
        WechatUtils.getInstance().getIWXAPI(mainCon).sendReq(req);
    }

}

/*
 * Activity with no layout that turns the payment fields from MainActivity.WeChatPay into a WeChat
 * PayReq, sends it and finishes straight away. When WeChat is not found it instead sends "3" to
 * AndroidToUnity on GameController and finishes without sending a request. The extras are copied
 * into fields, then one to one into the request.
 */
package com.pelronex.daldemexMatch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class PayActivity extends Activity {
    private IWXAPI api;
    private String prepayId;
    private String nonceStr;
    private String timeStamp;
    private String packageValue;
    private String sign;
    private String partnerId;
    private String appId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //获取从unity传递过来的Intent
        Intent intent = getIntent();
        Context mainCon = getApplicationContext();
        // api must be set before WeChatAppInstalled runs, because that method checks it first.
        api = WechatUtils.getIWXAPI(mainCon);

        if(!WeChatAppInstalled(mainCon)){
            Log.e("wechatAvilible","false");

            UnityPlayer.UnitySendMessage("GameController","AndroidToUnity","3");
            finish();
            return;
        }

        PayReq request = new PayReq();

        //获取订单参数
        prepayId = intent.getStringExtra("prepayId");
        nonceStr = intent.getStringExtra("nonceStr");
        timeStamp = intent.getStringExtra("timeStamp");
        packageValue = intent.getStringExtra("package");
        sign = intent.getStringExtra("sign");
        partnerId= intent.getStringExtra("partnerId");
        appId = intent.getStringExtra("appId");

        request.appId = appId;
        request.nonceStr = nonceStr;
        request.packageValue = packageValue;
        request.partnerId = partnerId;
        request.prepayId = prepayId;
        request.timeStamp = timeStamp;
        request.sign = sign;

        // Hands the request to WeChat; this activity finishes right afterwards and does not wait
        // for the payment result.
        api.sendReq(request); //调用微信支付

        //这里日志打印方便检查各参数不为空即可
        Log.e("appId",appId.toString());
        Log.e("partnerId",request.partnerId.toString());
        Log.e("prepayId",prepayId.toString());
        Log.e("nonceStr",nonceStr.toString());
        Log.e("timeStamp",timeStamp.toString());
        Log.e("packageValue",packageValue.toString());
        Log.e("sign",sign.toString());

        finish();
    }

    public boolean WeChatAppInstalled(Context context) {
        // When the SDK check says no, it scans every installed package for the WeChat package
        // name, compared case-insensitively; flags 0 asks for no extra package detail.
        if (api.isWXAppInstalled()) {
            return true;
        }
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equalsIgnoreCase("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return false;
    }
}

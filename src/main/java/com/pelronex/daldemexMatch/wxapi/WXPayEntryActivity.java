/*
 * Receives WeChat payment results through the SDK callbacks and turns them into a numeric status
 * for a Unity object. Both onCreate and onNewIntent pass the current intent to the shared API from
 * WechatUtils, which calls onReq or onResp. onResp logs the response, sends "0" for success, "1"
 * for cancel or "2" for a general error to GameController.AndroidToUnity, and then finishes.
 */
package com.pelronex.daldemexMatch.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelronex.daldemexMatch.WechatUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.unity3d.player.UnityPlayer;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WechatUtils.getIWXAPI(this);

        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Keeps getIntent in step with the intent that is being handled.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests are only logged.
        Log.e("req ", "req = "+req.toString());
    }

    @Override
    public void onResp(BaseResp resp) {
        // checkArgs is called here only to include its result in the log line.
        Log.e("onPayFinish, errCode ", "onPayFinish, errCode = "+resp.errCode+resp.errStr+" "+resp.transaction+" "+resp.openId+" "+resp.checkArgs());

        // Codes other than the three below send nothing to Unity; the activity closes for each.
        switch (resp.errCode) {
            // The status string is the only data Unity receives. The transaction and error text
            // appear only in the log.
            case BaseResp.ErrCode.ERR_OK:
                //支付成功
                UnityPlayer.UnitySendMessage("GameController", "AndroidToUnity", "0");
                this.finish();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                //支付取消
                UnityPlayer.UnitySendMessage("GameController", "AndroidToUnity", "1");
                this.finish();
                break;
            case BaseResp.ErrCode.ERR_COMM:
                //支付失败
                UnityPlayer.UnitySendMessage("GameController", "AndroidToUnity", "2");
                this.finish();
                break;
            default:
                this.finish();
                break;
        }
    }
}

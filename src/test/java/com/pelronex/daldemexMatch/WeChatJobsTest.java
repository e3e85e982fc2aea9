/*
 * Tests the app's launch, WeChat payment, login and sharing through the real WeChat OpenSDK, and
 * the auto-update install, all under Robolectric. setUp clears the static api field in WechatUtils
 * and builds a new MainActivity for each test. WeChat exists only after installWeChat adds a
 * com.tencent.mm package that carries the SDK's own WX_APP_SIGNATURE. After that, sentToWeChat
 * finds each request the app sends to that package, and the SDK's fromBundle methods and Bundle
 * constructors turn it back into a request object. fromWeChat builds the replies by sending a
 * response through MMessageActV2 and taking back the intent this starts. Each entry activity is
 * created from that intent, and its effect is read from the last "Unity" log line.
 */
package com.pelronex.daldemexMatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.pelronex.daldemexMatch.wxapi.WXEntryActivity;
import com.pelronex.daldemexMatch.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

/** J1 to J7 and J15: the app's start, WeChat through the real SDK, and the self-update. */
@RunWith(RobolectricTestRunner.class)
public class WeChatJobsTest {
    /**
     * Its shadow records every activity the app starts and every broadcast it sends, and the tests
     * read both.
     */
    private Application app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // api is private and static, so it is reset by reflection; otherwise the SDK object from
        // an earlier test would carry over.
        Field api = WechatUtils.class.getDeclaredField("api");
        api.setAccessible(true);
        api.set(null, null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Makes com.tencent.mm an installed package that stands for WeChat. */
    private void installWeChat() throws Exception {
        // The signature is read by reflection because the field is not public, and copying it
        // exactly makes the installed package carry the signature the SDK itself holds.
        Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        sig.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[] {new Signature((String) sig.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.tencent.mm";
        info.applicationInfo.metaData = new Bundle();
        // The metadata gives the SDK an OPEN_SDK_VERSION and a pay entry class name to read from
        // the installed package.
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x27000D00);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The next activity intent the app started for WeChat, skipping its own. */
    private Intent sentToWeChat() {
        Intent intent;
        // Drains the queue of started activities and discards the app's own intents, such as the
        // PayActivity launch. It returns the first intent whose component is in com.tencent.mm;
        // null means nothing went to WeChat.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && "com.tencent.mm".equals(intent.getComponent().getPackageName())) {
                return intent;
            }
        }
        return null;
    }

    /** An intent as WeChat sends its answer to one of the app's entry activities. */
    private Intent fromWeChat(Class<?> entry, BaseResp resp) {
        // The args address the app's own entry class, and MMessageActV2.send starts it as an
        // activity, which Robolectric records but does not run.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.token = "com.tencent.mm.openapi.token";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        MMessageActV2.send(app, args);
        // The recorded intent is taken back and also given the token as wx_token_key, so the entry
        // activity can be built directly from it.
        return shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", args.token);
    }

    private String lastUnity() {
        // Only the newest message is checked, because each handler makes at most one Unity call;
        // null means none was logged.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void launcherStartsMainActivityAsUnityActivity() {
        // The launcher intent must name MainActivity, and once set up that activity must be the
        // one UnityPlayer.currentActivity holds.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Activity started = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(started, UnityPlayer.currentActivity);
    }

    @Test
    public void payWithoutWeChatTellsUnity3() {
        main.WeChatPay("wx1", "Sign=WXPay", "n1", "123", "s1", "app1", "p1");
        // WeChatPay does not reach WeChat directly; it starts PayActivity, and the test creates
        // that activity from the captured intent.
        Intent pay = shadowOf(app).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(PayActivity.class, pay).create().get();
        // With no WeChat package installed, PayActivity reports code 3 to GameController and
        // finishes.
        assertEquals("GameController.AndroidToUnity(3)", lastUnity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paySendsPayReqWithTheOrderValues() throws Exception {
        installWeChat();
        main.WeChatPay("wx1", "Sign=WXPay", "n1", "123", "s1", "app1", "p1");
        Intent pay = shadowOf(app).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(PayActivity.class, pay).create().get();
        PayReq req = new PayReq();
        // The request WeChat receives is rebuilt from its extras. Each WeChatPay argument must
        // land in its field in argument order: prepayId, packageValue, nonceStr, timeStamp, sign,
        // appId and partnerId.
        req.fromBundle(sentToWeChat().getExtras());
        assertEquals("wx1", req.prepayId);
        assertEquals("Sign=WXPay", req.packageValue);
        assertEquals("n1", req.nonceStr);
        assertEquals("123", req.timeStamp);
        assertEquals("s1", req.sign);
        assertEquals("app1", req.appId);
        assertEquals("p1", req.partnerId);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void payResultCodesReachUnity() {
        // The array index is the expected code, so ERR_OK must give 0, ERR_USER_CANCEL 1 and
        // ERR_COMM 2.
        int[] codes = {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_COMM};
        for (int i = 0; i < codes.length; i++) {
            PayResp resp = new PayResp();
            resp.errCode = codes[i];
            Activity activity = Robolectric.buildActivity(WXPayEntryActivity.class,
                    fromWeChat(WXPayEntryActivity.class, resp)).create().get();
            assertEquals("GameController.AndroidToUnity(" + i + ")", lastUnity());
            assertTrue(activity.isFinishing());
        }
        PayResp other = new PayResp();
        other.errCode = BaseResp.ErrCode.ERR_SENT_FAILED;
        // Clearing the log first makes a null result prove that ERR_SENT_FAILED sends nothing at
        // all, not just something other than the last message.
        ShadowLog.clear();
        Activity activity = Robolectric.buildActivity(WXPayEntryActivity.class,
                fromWeChat(WXPayEntryActivity.class, other)).create().get();
        assertNull(lastUnity());
        // The entry activity finishes whether or not it reported a code.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginWithoutWeChatTells404() {
        main.openWechatLogin("Login", "OnLogin");
        // The reply goes to the object and method passed in, as 404 with an empty code after the
        // semicolon, and no request leaves the app.
        assertEquals("Login.OnLogin(404;)", lastUnity());
        assertNull(sentToWeChat());
    }

    @Test
    public void loginSendsAuthAndAnswerReachesUnity() throws Exception {
        installWeChat();
        main.openWechatLogin("Login", "OnLogin");
        // The auth request carries scope snsapi_userinfo and state wechat_sdk.
        SendAuth.Req req = new SendAuth.Req(sentToWeChat().getExtras());
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("wechat_sdk", req.state);

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "c0de";
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class,
                fromWeChat(WXEntryActivity.class, resp)).create().get();
        // WXEntryActivity routes the answer to the object and method named in openWechatLogin, in
        // the form errCode;code, here 0;c0de.
        assertEquals("Login.OnLogin(0;c0de)", lastUnity());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void shareImageResavesUnderShareDataAsContentUriAndSkipsNonImages() throws Exception {
        installWeChat();
        File shareData = new File(app.getExternalFilesDir(null), "shareData");
        shareData.mkdirs();
        // A stale file is placed in shareData first; afterwards only one file may be there and the
        // stale one must be gone.
        File old = new File(shareData, "img_old.jpg");
        old.createNewFile();
        File png = new File(app.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real 300 by 200 PNG, so decoding succeeds and thumbnail bytes can be made.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Scene 1 arrives as WXSceneTimeline, and the image path sent is a content URI under the
        // wechatShare authority, not the file path.
        main.shareImage(png.getPath(), 1);
        SendMessageToWX.Req req = new SendMessageToWX.Req(sentToWeChat().getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        String path = ((WXImageObject) req.message.mediaObject).imagePath;
        assertTrue(path, path.startsWith("content://com.pelronex.daldemexMatch.wechatShare/"));
        assertTrue(req.message.thumbData.length > 0);
        assertTrue(!old.exists() && shareData.listFiles().length == 1);

        // A path with no file behind it sends nothing to WeChat.
        main.shareImage(new File(app.getCacheDir(), "missing.png").getPath(), 0);
        assertNull(sentToWeChat());

        // A file that is not an image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // With invalid image data now rejected by the bitmap shadow, decoding these text bytes
        // fails and shareImage must send nothing.
        File text = new File(app.getCacheDir(), "notes.png");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not an image".getBytes());
        }
        main.shareImage(text.getPath(), 0);
        assertNull(sentToWeChat());
    }

    @Test
    public void shareTextSendsTextAndSkipsEmpty() throws Exception {
        installWeChat();
        // Empty and null text are both dropped before anything is sent. The three-argument call
        // with scene 0 arrives as WXSceneSession.
        WechatUtils.getInstance().shareText(app, "");
        WechatUtils.getInstance().shareText(app, null);
        assertNull(sentToWeChat());
        WechatUtils.getInstance().shareText(app, "hello", 0);
        SendMessageToWX.Req req = new SendMessageToWX.Req(sentToWeChat().getExtras());
        assertEquals("hello", ((WXTextObject) req.message.mediaObject).text);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
    }

    @Test
    public void refreshBroadcastRegistersAppId() throws Exception {
        installWeChat();
        app.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        // The broadcast is delivered only when the main looper is idled. Success means at least
        // one broadcast the app sent carries the registerapp content with Constants.APP_ID.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        boolean registered = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            registered |= ("weixin://registerapp?appid=" + Constants.APP_ID).equals(sent.getStringExtra("_mmessage_content"));
        }
        assertTrue(registered);
    }

    @Test
    public void startInstallViewsApkThroughUpdateProvider() throws Exception {
        File apk = new File(app.getFilesDir(), "update.apk");
        apk.createNewFile();
        // The install intent views the APK as a package archive through a content URI under the
        // update.provider authority. Both the read-permission grant and the new-task flag must be
        // set.
        new daldemex.pelronex.com.autoupdate.Entry().StartInstall(apk.getPath());
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertEquals("content://com.pelronex.daldemexMatchUP.update.provider/files/update.apk", view.getData().toString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}

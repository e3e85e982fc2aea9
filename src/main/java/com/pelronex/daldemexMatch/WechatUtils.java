/*
 * Shares text and images to WeChat through the open SDK, using a lazily created singleton and one
 * static IWXAPI registered with Constants.APP_ID on first use. shareImage re-encodes the image
 * into the app's external files directory and hands WeChat a FileProvider content URI with read
 * permission when both the WeChat-side and Android version checks pass; otherwise it passes the
 * original file path. A 150×150 thumbnail is made and cropped to a square JPEG by bmpToByteArray.
 * Scene 0 targets a chat and any other value targets the timeline.
 */
package com.pelronex.daldemexMatch;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class WechatUtils {
    private static WechatUtils wechatUtils;
    /**
     * Created with the first Context passed in; later calls reuse it whatever context they pass.
     */
    private static IWXAPI api;

    /**
     * Lazy creation with no synchronization, so calls from several threads at once could create
     * more than one instance.
     */
    public static WechatUtils getInstance() {
        if (wechatUtils == null) {
            wechatUtils = new WechatUtils();
        }
        return wechatUtils;
    }

    //平台id请根据自己开发的平台以及第三方授权申请详情填写
    public static IWXAPI getIWXAPI(Context context) {
        if (api == null) {
            //微信公众平台id，必须替换“id”为自己的id
            api = WXAPIFactory.createWXAPI(context, Constants.APP_ID);
            //微信公众平台id，必须替换“id”为自己的id
            api.registerApp(Constants.APP_ID);
        }
        return api;
    }


    /**
     * Check if the WeChat App is installed
     */
    public boolean WeChatAppInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        // Scans every installed package for a case-insensitive match on WeChat's package name.
        List<PackageInfo> packinfos = pm.getInstalledPackages(0);
        if (packinfos != null) {
            for (int i = 0; i < packinfos.size(); i++) {
                String name = packinfos.get(i).packageName;
                if (name.equalsIgnoreCase("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return false;
    }

    public void shareText(Context context, String text) {
        // Defaults to scene 0.
        shareText(context, text, 0);
    }

    /**
     * @param context    context
     * @param text       分享的文字
     * @param targetScene 分享的目标场景 0到朋友，1到朋友圈
     */
    public void shareText(Context context, String text, int targetScene) {

        // Null or empty text returns without sending anything.
        if (null != text && text.length() != 0) {
            //初始化一个WXTextObject对象
            WXTextObject textObj = new WXTextObject();
            textObj.text = text;

            //用WXTextObject对象初始化一个WXMediaMessage对象
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = textObj;
            //文本描述这里和WXTextObj设置的一样
            msg.description = text;
            msg.mediaTagName = "我是mediaTagName啊";
            //构建接口
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
            req.message = msg;
            // Any value other than 0 maps to scene 1.
            if (targetScene == 0)
                req.scene = 0;
            else req.scene = 1;
            getIWXAPI(context).sendReq(req);
        }
    }

    public void shareImage(Context context, String imagePath) {
        shareImage(context, imagePath, 0);
    }


    /**
     * 分享图片到微信
     *
     * @param context
     * @param imagePath   分享图片的路径
     * @param targetScene 分享的目标场景 0到朋友，1到朋友圈
     */
    public void shareImage(Context context, String imagePath, int targetScene) {
        // A missing file returns without sending anything.
        File file = new File(imagePath);
        if (!file.exists()) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        // A file that is not an image returns silently without sending, as a missing one does.
        if (bitmap == null) {
            return;
        }

        //微信版本支持且系统不低于7.0时，将图片压缩保存到应用目录，并通过FileProvider分享
        if (checkVersionValid(context) && checkAndroidNotBelowN()) {
            BufferedOutputStream bos = null;
            try {
                // 生成图片的名称
                String urlPath = "img_" + System.currentTimeMillis() + ".jpg";
                // 找到指定路径
                File tempFile = new File(context.getExternalFilesDir(null), "shareData");
                //判断是否存在文件夹
                if (!tempFile.exists()) {
                    // On first use the folder is created. Otherwise its regular files are deleted
                    // so only the image about to be written is kept; subfolders are left alone.
                    tempFile.mkdirs();
                } else {
                    File[] files = tempFile.listFiles();
                    for (File item : files) {
                        if (item.isFile()) {
                            item.delete();
                        }
                    }
                }
                tempFile = new File(tempFile, urlPath);
                // 将图片压缩到指定的路径
                bos = new BufferedOutputStream(new FileOutputStream(tempFile));
                // Re-encoded as JPEG at quality 90, so the shared file is always a JPEG whatever
                // the source format.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                // flush
                bos.flush();
                // From here imagePath holds a content URI string rather than a filesystem path,
                // and WXImageObject receives that.
                imagePath = getFileUri(context, tempFile);
            } catch (IOException e) {
                Log.e("wechat share: ", e.toString());
                // WeChat can't read the original private path, so nothing is sent.
                return;
            } finally {
                try {
                    if (bos != null) {
                        bos.close();
                    }
                } catch (IOException e) {
                    Log.e("wechat share: ", e.toString());
                }
            }
        }

        //本地图片
        WXImageObject imgObj = new WXImageObject();
        imgObj.setImagePath(imagePath);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        // 150×150 thumbnail. The source bitmap is recycled immediately after, so it must not be
        // used past this point; a source already 150×150 is the thumbnail itself and stays.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        if (thumbBmp != bitmap) {
            bitmap.recycle();
        }
        msg.thumbData = bmpToByteArray(thumbBmp, true);//最后一个boolean类型表明调用完这个方法后是否需要回收减少内存占用,true--释放掉

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        // The same 0-versus-other rule as shareText, written with the SDK's scene constants.
        if (targetScene == 0)
            req.scene = SendMessageToWX.Req.WXSceneSession;
        else req.scene = SendMessageToWX.Req.WXSceneTimeline;
        getIWXAPI(context).sendReq(req);
    }

    /**
     * Prefixes the current millisecond time with type; a null type gives just the time, so two
     * requests made in the same millisecond get the same id.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Crops to a square from the top-left corner with side min(width, height). For example,
     * 200×100 becomes the left 100×100 and 150×150 stays whole, which is always the case for
     * shareImage's thumbnail. The copy uses RGB_565, so transparency is lost before the JPEG
     * encoding at quality 100.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        //实现图片正方形显示
        int w;
        int h;
        if (bmp.getHeight() > bmp.getWidth()) {
            w = bmp.getWidth();
            h = bmp.getWidth();
        } else {
            w = bmp.getHeight();
            h = bmp.getHeight();
        }
        Bitmap dstbmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(dstbmp);
        Rect src = new Rect(0, 0, w, h);
        Rect dst = new Rect(0, 0, w, h);
        canvas.drawBitmap(bmp, src, dst, null);//将bmp的src范围的图形放到dst里面去
        // When true, the caller must not use bmp afterwards; the square copy is always recycled
        // after encoding.
        if (needRecycle) {
            bmp.recycle();
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        dstbmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        dstbmp.recycle();
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static final int THUMB_SIZE = 150;


    public String getFileUri(Context context, File file) {
        String fileUri = null;
        if (file != null && file.exists()) {
            // The authority is the package name plus ".wechatShare" and must match the authority
            // the FileProvider is declared under, or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".wechatShare", file);
            // Grants WeChat's package read access to this one URI so it can open a file it
            // couldn't reach by path.
            context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fileUri = uri.toString();
        }
        // Null when the file is null or doesn't exist.
        return fileUri;
    }

    // 微信支持通过FileProvider分享的最低版本
    public boolean checkVersionValid(Context context) {
        // Compares WeChat's reported API level with a fixed threshold; if it is lower, shareImage
        // sends the original path.
        return (getIWXAPI(context).getWXAppSupportAPI() >= 654314752);
    }

    public boolean checkAndroidNotBelowN() {
        // Android N or later; shareImage needs this and the WeChat check above before it switches
        // to content URIs.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}

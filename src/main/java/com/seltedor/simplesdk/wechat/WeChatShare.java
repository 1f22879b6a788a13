/*
 * Shares a local picture or a web link to WeChat through the WeChat open SDK, either into a chat
 * or onto the timeline. init must run first: it keeps the application context and the IWXAPI that
 * every share method sends through. Each share call stores its listener in the static
 * shareListener, builds a SendMessageToWX.Req with a thumbnail of at most 100 pixels a side, and
 * hands it to the API. wxCallback later reports WeChat's response to that stored listener and
 * clears it, so a second share started before the first response replaces the first listener.
 * share runs its work on a new thread, while the public String-typed methods run on the caller's
 * thread.
 */
package com.seltedor.simplesdk.wechat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.seltedor.simplesdk.ShareListener;
import com.seltedor.simplesdk.bean.ShareParams;
import com.seltedor.simplesdk.utils.Util;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;

/**
 * 微信分享
 */
public class WeChatShare {
    private static final String TAG = "WeChatShare";
    /**
     * Null until init runs; any share that reaches its send step dereferences it.
     */
    private static IWXAPI api;
    /**
     * Application context from init, used only to look up the app icon when a link has no usable
     * thumbnail picture.
     */
    private static Context appContext;

    /**
     * The public String overloads compare shareWay against TYPE_WECHAT_TIMELINE; any other value,
     * null included, selects the chat session.
     */
    public static final String TYPE_WECHAT_SESSION = "type_wechat_session";
    public static final String TYPE_WECHAT_TIMELINE = "type_wechat_timeline";

    public static final String WAY_WECHAT_LARGE_IMAGE = "way_wechat_large_image";   // 大图分享
    public static final String WAY_WECHAT_WEBPAGE_URL = "way_wechat_webpage_url";   // 链接分享


    /**
     * Listener of the most recent share, set at the start of every share method and read and
     * cleared by wxCallback; early failures call onFail on it but leave it set.
     */
    public static ShareListener shareListener;

    /**
     * Taking the application context means no Activity passed in here is kept alive by the static
     * field.
     */
    public static void init(Context context, String appId) {
        appContext = context.getApplicationContext();
        api = WXAPIFactory.createWXAPI(appContext, appId, true);
        api.registerApp(appId);
    }

    /**
     * Prefixes the current time in milliseconds with type, so "webpage" gives "webpage" followed
     * by the millisecond count; a null type gives the bare count.
     */
    private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**************************************************************************************************************************************************
     *
     * 微信分享统一接口
     *
     **************************************************************************************************************************************************/
    public static void share(final ShareParams params, final ShareListener listener) {
        // Bitmap decoding and scaling happen off the calling thread, so failure callbacks from the
        // methods below arrive on this worker thread. A shareType other than 1 or 2 does nothing,
        // and the listener is never called.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (params.shareType == 1) {
                    //分享图片
                    shareImg(params.getPicPath(), params.getShareWay(), listener);
                } else if (params.shareType == 2) {
                    //分享链接
                    shareWebpageUrl(params.getUrl(), params.getTitle(), params.getDesc(), params.getPicPath(), params.getShareWay(), listener);
                }
            }
        }).start();
    }

    /**
     *
     * @param thumPath 本地分享图片所在路径
     * @param timeline 2:朋友圈，其他:好友
     * @param listener 分享结果回调
     */
    private static void shareImg(String thumPath , int timeline, final ShareListener listener){
        Log.i(TAG, "shareImg");
        shareListener = listener;
        // An empty or null path fails before any file access.
        if(TextUtils.isEmpty(thumPath)){
            shareListener.onFail("图片地址为空");
            return;
        }
        File file = new File(thumPath);
        if(!file.exists()){
            shareListener.onFail("图片地址错误");
            return;
        }
        // Decoding with inJustDecodeBounds reads only the image header and allocates no pixels, so
        // an unreadable or non-image file is rejected here by a non-positive width or height.
        final int size = 100;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(thumPath, options);
        int width = options.outWidth;
        int height = options.outHeight;
        if(width<=0 || height<=0){
            shareListener.onFail("图片解析错误");
            return;
        }
        // The longer side is fixed at 100 and the shorter one keeps the aspect ratio: 400x200
        // gives a rate of 2.0 and a 100x50 thumbnail, 200x400 gives a rate of 0.5 and a 50x100
        // one, and a square gives 100x100.
        float bitmapRate = (float)width/(float)height;
        int dstHeight = size;
        int dstWidth = size;
        if(width > height){
             dstHeight = (int) (size / bitmapRate);
        }else{
            dstWidth = (int) (size * bitmapRate);
        }
        Log.i("WechatShare", "bitmapWidth=" + width + ",bitmapHeight=" + height + ",rate" + bitmapRate + ",dstHeight=" + dstHeight + ",dstWidth=" + dstWidth);
        //初始化WXImageObject和WXMediaMessage对象
        Bitmap bmp = BitmapFactory.decodeFile(thumPath);
        if(bmp == null){
            shareListener.onFail("图片错误");
            return;
        }
        WXImageObject imgObj = new WXImageObject(bmp);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        Bitmap thumBmp = Bitmap.createScaledBitmap(bmp, dstWidth, dstHeight, true);
        // The full bitmap is recycled only after the thumbnail has been scaled from it, since
        // scaling reads its pixels. A 100x100 image is its own thumbnail and is recycled with it.
        if (thumBmp != bmp) {
            bmp.recycle();
        }
        msg.thumbData = Util.bmpToByteArray(thumBmp, true);

        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Uses the bare millisecond time as the transaction, unlike the link shares, which use
        // buildTransaction("webpage").
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // This check comes after all bitmap work; on failure the listener gets onFail and no
        // request is sent. The public String overload of shareImg has no such check.
        if(!api.isWXAppInstalled() || api.getWXAppSupportAPI() < Build.MIN_SDK_INT){
            shareListener.onFail("微信未安装或版本过低");
            return;
        }
        // Only the value 2 selects the timeline; every other int shares to a chat.
        if (2 == timeline){
            req.scene = SendMessageToWX.Req.WXSceneTimeline; // 朋友圈
        }else {
            req.scene = SendMessageToWX.Req.WXSceneSession; // 会话
        }

        //调用API接口，发送数据到微信
        api.sendReq(req);
    }

    /**
     * 分享链接
     * @param url
     * @param title
     * @param desc
     * @param iconImgPath
     * @param shareWay 2:朋友圈，其他:好友
     * @param listener
     */
    private static void shareWebpageUrl(String url, String title, String desc, String iconImgPath, final int shareWay, final ShareListener listener){
        Log.i(TAG, "shareWebpageUrl");
        shareListener = listener;
        if(TextUtils.isEmpty(url)){
            shareListener.onFail("url不能为空");
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;
        // Marks whether this method owns bmp: it is true for a bitmap decoded from the file and
        // false for the app icon's bitmap.
        boolean isRecycle = true;
        Bitmap bmp;
        if(TextUtils.isEmpty(iconImgPath)){
            bmp = getApplicationIcon(appContext);
            // This bitmap may belong to the app icon drawable, so it must not be recycled after
            // scaling.
            isRecycle = false;
            if(bmp==null){
                shareListener.onFail("无图片使用");
                return;
            }
        }else{
            // A missing icon file falls back to the app icon instead of failing, unlike shareImg,
            // which fails on a missing file.
            File file = new File(iconImgPath);
            if(!file.exists()){
                bmp = getApplicationIcon(appContext);
                isRecycle = false;
                if(bmp==null){
                    shareListener.onFail("无图片使用");
                    return;
                }
            }else{
                // decodeFile gives null for a file it cannot decode; the check below turns that
                // into onFail.
                bmp = BitmapFactory.decodeFile(iconImgPath);
            }
        }
        if(bmp==null || bmp.isRecycled()){
            shareListener.onFail("图片错误");
            return;
        }
        // zoomImg stretches the picture to exactly 100x100 and ignores its aspect ratio, unlike
        // the proportional thumbnail made in shareImg.
        Bitmap thumbBmp = zoomImg(bmp, 100, 100);
        // A 100x100 picture is its own thumbnail: it is recycled with the thumbnail, unless it is
        // the app icon's.
        if(isRecycle && thumbBmp != bmp){
            bmp.recycle();
        }
        // The flag is false only when the thumbnail is the app icon's own bitmap, which happens
        // when zoomImg returns its input unchanged; an icon scaled into a new bitmap gives true,
        // and a decoded file always gives true.
        msg.thumbData = Util.bmpToByteArray(thumbBmp, isRecycle || thumbBmp != bmp);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;

        if(!api.isWXAppInstalled() || api.getWXAppSupportAPI() < Build.MIN_SDK_INT){
            shareListener.onFail("微信未安装或版本过低");
            return;
        }

        if (2 == shareWay){
            req.scene = SendMessageToWX.Req.WXSceneTimeline; // 朋友圈
        }else {
            req.scene = SendMessageToWX.Req.WXSceneSession; // 会话
        }

        api.sendReq(req);
    }

    /**
     * Same steps as the int overload, but the scene is chosen by comparing shareWay with
     * TYPE_WECHAT_TIMELINE, there is no installed-or-version check before sending, and the work
     * runs on the caller's thread.
     */
    public static void shareWebpageUrl(String url, String title, String desc, String iconImgPath, final String shareWay, final ShareListener listener){
        Log.i(TAG, "shareWebpageUrl");
        shareListener = listener;
        if(TextUtils.isEmpty(url)){
            shareListener.onFail("url不能为空");
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;
        boolean isRecycle = true;
        Bitmap bmp;
        if(TextUtils.isEmpty(iconImgPath)){
            bmp = getApplicationIcon(appContext);
            isRecycle = false;
            if(bmp==null){
                shareListener.onFail("无图片使用");
                return;
            }
        }else{
            File file = new File(iconImgPath);
            if(!file.exists()){
                bmp = getApplicationIcon(appContext);
                isRecycle = false;
                if(bmp==null){
                    shareListener.onFail("无图片使用");
                    return;
                }
            }else{
                bmp = BitmapFactory.decodeFile(iconImgPath);
            }
        }
        if(bmp==null || bmp.isRecycled()){
            shareListener.onFail("图片错误");
            return;
        }
        Bitmap thumbBmp = zoomImg(bmp, 100, 100);
        if(isRecycle && thumbBmp != bmp){
            bmp.recycle();
        }
        msg.thumbData = Util.bmpToByteArray(thumbBmp, isRecycle || thumbBmp != bmp);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;

        // A null shareWay is allowed here, because the call is made on the constant, and it
        // selects the chat session.
        if (TYPE_WECHAT_TIMELINE.equals(shareWay)){
            req.scene = SendMessageToWX.Req.WXSceneTimeline; // 朋友圈
        }else {
            req.scene = SendMessageToWX.Req.WXSceneSession; // 会话
        }

        api.sendReq(req);
    }

    /**
     * 处理微信返回的分享结果，并通知当前的分享回调
     *
     * @see SendMessageToWX.Req
     */
    public static void wxCallback(final SendMessageToWX.Resp resp){
        Log.i(TAG, "wxCallback:errStr="+resp.errStr);
        Log.i(TAG, "wxCallback:errCode="+resp.errCode);
        // With no pending listener, for example after an earlier response already cleared it, the
        // response is only logged.
        if(shareListener == null){
            return;
        }
        // Success and user cancellation get fixed messages; every other error code passes WeChat's
        // errStr to onFail, and that string may be null.
        if(resp.errCode == BaseResp.ErrCode.ERR_OK){
            shareListener.onSuccess("success");
        }else if(resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL){
            shareListener.onFail("取消微信分享");
        }else{
            shareListener.onFail(resp.errStr);
        }
        // Clearing the field stops a repeated or late response from notifying the same listener
        // twice.
        shareListener = null;
    }

    /**
     *
     * @param thumPath 本地分享图片所在路径
     * @param shareWay TYPE_WECHAT_TIMELINE:朋友圈，其他:好友
     * @param listener 分享结果回调
     */
    public static void shareImg(String thumPath, final String shareWay, final ShareListener listener){
        // Same steps as the private int overload, except that TYPE_WECHAT_TIMELINE selects the
        // timeline, WeChat is not checked for installation or version before sending, and
        // everything runs on the caller's thread.
        Log.i(TAG, "shareImg");
        shareListener = listener;
        if(TextUtils.isEmpty(thumPath)){
            shareListener.onFail("图片地址为空");
            return;
        }
        File file = new File(thumPath);
        if(!file.exists()){
            shareListener.onFail("图片地址错误");
            return;
        }
        final int size = 100;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(thumPath, options);
        int width = options.outWidth;
        int height = options.outHeight;
        if(width<=0 || height<=0){
            shareListener.onFail("图片解析错误");
            return;
        }
        float bitmapRate = (float)width/(float)height;
        int dstHeight = size;
        int dstWidth = size;
        if(width > height){
            dstHeight = (int) (size / bitmapRate);
        }else{
            dstWidth = (int) (size * bitmapRate);
        }
        Log.i("WechatShare", "bitmapWidth=" + width + ",bitmapHeight=" + height + ",rate" + bitmapRate + ",dstHeight=" + dstHeight + ",dstWidth=" + dstWidth);
        //初始化WXImageObject和WXMediaMessage对象
        Bitmap bmp = BitmapFactory.decodeFile(thumPath);
        if(bmp == null){
            shareListener.onFail("图片错误");
            return;
        }
        WXImageObject imgObj = new WXImageObject(bmp);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        Bitmap thumBmp = Bitmap.createScaledBitmap(bmp, dstWidth, dstHeight, true);
        // Bitmap.createScaledBitmap may return the source itself when the size is unchanged, so
        // the source is recycled only when a new bitmap was made.
        if (thumBmp != bmp) {
            bmp.recycle();
        }
        msg.thumbData = Util.bmpToByteArray(thumBmp, true);

        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        if (TYPE_WECHAT_TIMELINE.equals(shareWay)){
            req.scene = SendMessageToWX.Req.WXSceneTimeline; // 朋友圈
        }else {
            req.scene = SendMessageToWX.Req.WXSceneSession; // 会话
        }

        //调用API接口，发送数据到微信
        api.sendReq(req);
    }

    /**************************************************************************************************************************************************
     *
     * 微信分享 工具类
     *
     **************************************************************************************************************************************************/
    private static Bitmap zoomImg(Bitmap bitmap, int newWidth, int newHeight){
        //获得图片的宽高
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        //计算缩放比例
        float scaleWidth = ((float)newWidth)/width;
        float scaleHeight = ((float)newHeight)/height;
        //取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        //得到新的图片
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return newBitmap;
    }

    /**
     * Returns null when the package cannot be found or it has no icon drawable; both link-share
     * methods turn a null result into onFail.
     */
    private static Bitmap getApplicationIcon(Context context) {
        PackageManager pm;
        ApplicationInfo applicationInfo;
        try {
            pm = context.getApplicationContext().getPackageManager();
            applicationInfo = pm.getApplicationInfo(
                    context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            return null;
        }
        final Drawable applicationIcon = pm.getApplicationIcon(applicationInfo);
        if(applicationIcon == null){
            return null;
        }
        // A bitmap icon gives the drawable's own bitmap, which is why callers do not recycle it.
        // Any other icon, such as an adaptive or vector one, is drawn into a new bitmap.
        if (applicationIcon instanceof BitmapDrawable) {
            return ((BitmapDrawable)applicationIcon).getBitmap();
        }
        // The new bitmap uses the drawable's intrinsic size, and the drawable is stretched to fill
        // the whole canvas before it is drawn.
        Bitmap bitmap = Bitmap.createBitmap(applicationIcon.getIntrinsicWidth(),
                applicationIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        applicationIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        applicationIcon.draw(canvas);
        return bitmap;
    }

}

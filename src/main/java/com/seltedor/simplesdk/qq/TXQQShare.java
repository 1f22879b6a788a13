/*
 * Wraps the Tencent QQ SDK to share either a local image or a titled link to QQ or Qzone. init
 * must run first, because it stores the activity and creates the shared Tencent instance that
 * every share path uses. share records the caller's listener and picks a path on a background
 * thread. The chosen path copies the picture into a fixed file under external storage, builds a
 * Bundle and posts the SDK call to the UI thread. Results come back through one shared
 * IUiListener, which the host feeds by forwarding its onActivityResult while isSharing is set.
 */
package com.seltedor.simplesdk.qq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.seltedor.simplesdk.ShareListener;
import com.seltedor.simplesdk.bean.ShareParams;
import com.seltedor.simplesdk.utils.Util;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TXQQShare {

    /**
     * Set by init and read by every share path: it supplies the package name for the copy folder,
     * runs the SDK calls on the UI thread and is the activity the SDK shares from.
     */
    static Activity appActivity;
    private static String APP_ID;

    static Tencent mTencent;
    private static final String TAG = "TXQQShare";

    /**
     * Only the most recent share's listener is kept, so a second share started before the first
     * one answers also receives the first one's result.
     */
    private static ShareListener shareListener;
    // QQ正在分享
    static boolean isSharing;

    /**
     * One listener serves every share. Each callback clears isSharing before reporting, so
     * onActivityResult stops forwarding once an outcome is known.
     */
    private static IUiListener iUiListener = new IUiListener() {
        @Override
        public void onCancel() {
            Log.d(TAG, "share calback:cancel");
            isSharing = false;
            if(shareListener!=null){
                shareListener.onFail("cancel");
            }
        }

        @Override
        public void onError(UiError uiError) {
            Log.d(TAG, "share calback:" + uiError.errorMessage);
            isSharing = false;
            if(shareListener!=null){
                shareListener.onFail(uiError.errorMessage);
            }
        }

        @Override
        public void onComplete(Object response) {
            Log.d(TAG, "share calback:" + response.toString());
            isSharing = false;
            // A JSONObject whose ret is 0 counts as success and calls onSuccess with an empty
            // string. Any other ret passes the whole response text to onFail, and a response that
            // is not a JSONObject is reported as a cancel.
            if (response instanceof JSONObject) {
                JSONObject jo = (JSONObject) response;
                try {
                    boolean succ = jo.getInt("ret") == 0;
                    if (succ) {
                        if (shareListener != null) {
                            shareListener.onSuccess("");
                        }
                    } else {
                        if (shareListener != null) {
                            shareListener.onFail(response.toString());
                        }
                    }
                } catch (JSONException e) {
                    // Reached when the response has no integer ret field.
                    if (shareListener != null) {
                        shareListener.onFail("QQ分享回调异常");
                    }
                    e.printStackTrace();
                }
            } else {
                if (shareListener != null) {
                    shareListener.onFail("cancel");
                }
            }
        }
    };

    /**
     * 初始化QQ
     *
     * @param activity
     * @param appID
     */
    public static void init(Activity activity, String appID) {
        // Must run before share or onActivityResult, because the share paths dereference
        // appActivity and mTencent.
        appActivity = activity;
        APP_ID = appID;
        mTencent = Tencent.createInstance(APP_ID, appActivity.getApplicationContext());
    }


    /**
     * @param params 分享参数
     * @param shareListener 分享结果监听
     * @Desc 分享
     */
    public static void share(final ShareParams params, final ShareListener shareListener) {
        // Stored before the thread starts, so the early failures in shareImg and shareImgTxt
        // already reach this listener.
        TXQQShare.shareListener = shareListener;
        // The worker thread keeps the file copy off the caller's thread, and the SDK calls are
        // posted back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "share:"+params.toString());
                isSharing = true;
                // 1：图片，2：图文
                if (params.shareType == 1) {
                    // Any other shareType sends nothing, reports nothing and leaves isSharing set.
                    shareImg(params.getPicPath(), params.getShareWay());
                } else if (params.shareType == 2) {
                    shareImgTxt(params.getUrl(), params.getTitle(), params.getDesc(), params.getPicPath(), params.getShareWay());
                }
            }
        }).start();
    }

    /**
     * 分享图片
     */
    private static void shareImg(String picPath, int shareWay) {
        // Stays empty if the folder cannot be created, and the bundle then carries an empty image
        // path.
        String shareModePicPath = "";
        if (TextUtils.isEmpty(picPath)) {
            if (shareListener != null) {
                shareListener.onFail("图片路径不能为空");
            }
            return;
        }
        // The folder is named after the app's package under the external storage root. Every share
        // overwrites the same sharePic.png there.
        String newPath = Environment.getExternalStorageDirectory() + File.separator + appActivity.getApplicationContext().getPackageName();
        boolean dir = Util.createDir(newPath);
        if (dir) {
            shareModePicPath = newPath + File.separator + "sharePic.png";
            Util.copyFile(picPath, shareModePicPath);
            Log.d(TAG, "shareImg:" + shareModePicPath);
        }
        // Keys and numeric values go to the SDK unchanged.
        Bundle params = new Bundle();
        params.putString("imageLocalUrl", shareModePicPath);
        params.putInt("req_type", 5);
        // 类型：5
        if (shareWay == 5) {
            // shareWay 5 is posted to the UI thread for QQ, and shareWay 4 for Qzone. Any other
            // value sends nothing.
            params.putInt("cflag", 2);
            appActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTencent.shareToQQ(appActivity, params, iUiListener);
                }
            });
            // 类型4
        } else if (shareWay == 4) {
            // Copied into a local that is assigned once, so the runnable can capture it.
            // shareModePicPath is reassigned and so cannot be captured.
            String finalPicUrl = shareModePicPath;
            appActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    publishToQzone(finalPicUrl);
                }
            });
        }

    }

    /**
     * Called only from the UI-thread runnable in shareImg. It sends one image with a fixed summary
     * text.
     */
    private static void publishToQzone(String picUrl) {
        ArrayList<String> imgList = new ArrayList<>();
        imgList.add(picUrl);
        Bundle params = new Bundle();
        params.putInt("req_type", 3);
        params.putString("summary", "说说正文");
        params.putStringArrayList("imageUrl", imgList);
        // 分享操作要在主线程中完成
        mTencent.publishToQzone(appActivity, params, iUiListener);
    }


    /**
     * 分享图文
     */
    private static void shareImgTxt(String url, String title, String desc, String picPath, int shareWay) {
        // Unlike shareImg, a missing picture is allowed here: the link is still shared, with an
        // empty string in the image list.
        String shareModePicPath = "";
        if(!TextUtils.isEmpty(picPath)){
            String newPath = Environment.getExternalStorageDirectory() + File.separator + appActivity.getApplicationContext().getPackageName();
            boolean dir = Util.createDir(newPath);
            if (dir) {
                shareModePicPath = newPath + File.separator + "sharePic.png";
                Util.copyFile(picPath, shareModePicPath);
            }
        }
        // Final so the UI-thread runnable can capture it.
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        // An empty title ends the share with a failure. An empty desc falls back to the title, so
        // title "A" with an empty desc gives summary "A".
        if (TextUtils.isEmpty(title)) {
            if (shareListener != null) {
                shareListener.onFail("title不能为空");
            }
            return;
        } else if (TextUtils.isEmpty(desc)) {
            desc = title;
        }

        // The url is checked after the title, so when both are empty only the title failure is
        // reported.
        if (TextUtils.isEmpty(url)) {
            if (shareListener != null) {
                shareListener.onFail("url不能为空");
            }
            return;
        }

        params.putString("summary", desc);
        params.putString("targetUrl", url);// 这条分享消息被好友点击后的跳转URL。
        ArrayList<String> imageList = new ArrayList<String>();
        imageList.add(shareModePicPath);// 图片地址
        params.putStringArrayList("imageUrl", imageList);
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 5 goes to QQ. Every other value, including 4, goes to Qzone, whereas shareImg
                // sends only 4 to Qzone.
                if (shareWay == 5) {
                    mTencent.shareToQQ(appActivity, params, iUiListener);
                } else {
                    mTencent.shareToQzone(appActivity, params, iUiListener);
                }
            }
        });
    }

    /**
     * 监听QQ分享回调
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards only while a share is pending. A result that arrives after a callback has
        // cleared isSharing is dropped.
        if (isSharing && iUiListener != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, iUiListener);
        }
    }

    public interface QQShareListener {
        void onSuccess(String result);

        void onFail(String desc);
    }


}

/*
 * Sends an image or a web page to Weibo through the Weibo SDK and reports the outcome to one
 * ShareListener. init must run before share, since share uses the activity and API it keeps. share
 * stores the listener in a static field, builds a WeiboMultiMessage and starts the share on the UI
 * thread; Weibo's answer later reaches shareCallback through onActivityResult or onNewIntent,
 * which turns it into onSuccess or onFail. Only the latest listener is kept, so a second share
 * before the first is answered takes over the first one's result.
 */
package com.seltedor.simplesdk.weibo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.seltedor.simplesdk.ShareListener;
import com.seltedor.simplesdk.bean.ShareParams;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;

import java.util.UUID;

/**
 * 微博分享: shareType 1 an image, 2 a web page. Weibo's answer comes back as the result of the
 * SDK's share screen, or through onNewIntent.
 */
public class WeiboShare {
    private static final String TAG = "WeiboShare";
    private static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    private static final String SCOPE = "";
    /** The request code with which the SDK starts its share screen (ShareTransActivity). */
    private static final int SHARE_REQUEST_CODE = 10001;

    /**
     * Set by init and read by share; null until init has run, in which case share would fail when
     * it posts to the UI thread.
     */
    private static Activity appActivity;
    private static IWBAPI api;
    /**
     * Replaced on every share call, so shareCallback always reports to the most recent caller.
     */
    private static ShareListener shareListener;

    /**
     * Turns the SDK's three outcomes into the listener's two methods; each one checks for null
     * because an answer can arrive before any share has set a listener.
     */
    private static final WbShareCallback shareCallback = new WbShareCallback() {
        @Override
        public void onComplete() {
            if (shareListener != null) {
                shareListener.onSuccess("success");
            }
        }

        @Override
        public void onError(UiError uiError) {
            if (shareListener != null) {
                shareListener.onFail(uiError.errorMessage);
            }
        }

        @Override
        public void onCancel() {
            if (shareListener != null) {
                // A cancelled share is reported as a failure, with a fixed message instead of one
                // from the SDK.
                shareListener.onFail("取消微博分享");
            }
        }
    };

    /**
     * Registering the app here, once, lets later shares and result handling go through the same
     * api instance.
     */
    public static void init(Activity activity, String appId) {
        appActivity = activity;
        api = WBAPIFactory.createWBAPI(activity);
        api.registerApp(activity, new AuthInfo(activity, appId, REDIRECT_URL, SCOPE));
    }

    public static void share(final ShareParams params, final ShareListener listener) {
        // The listener is saved before validation, but the two checks below report their failures
        // straight to the listener argument.
        shareListener = listener;
        final WeiboMultiMessage message = new WeiboMultiMessage();
        if (params.shareType == 1) {
            // An empty path and a file that cannot be decoded both end in a null bitmap, so both
            // give the same failure.
            Bitmap bmp = TextUtils.isEmpty(params.getPicPath()) ? null : BitmapFactory.decodeFile(params.getPicPath());
            if (bmp == null) {
                listener.onFail("图片地址错误");
                return;
            }
            ImageObject image = new ImageObject();
            image.setImageData(bmp);
            message.imageObject = image;
        } else if (params.shareType == 2) {
            if (TextUtils.isEmpty(params.getUrl())) {
                listener.onFail("url不能为空");
                return;
            }
            WebpageObject webpage = new WebpageObject();
            // Each share gets a fresh random identify value, so two shares of the same page still
            // differ.
            webpage.identify = UUID.randomUUID().toString();
            webpage.title = params.getTitle();
            webpage.description = params.getDesc();
            webpage.actionUrl = params.getUrl();
            webpage.defaultText = params.getTitle();
            message.mediaObject = webpage;
            // The title also goes as the message text, alongside the web page object.
            TextObject text = new TextObject();
            text.text = params.getTitle();
            message.textObject = text;
        } else {
            // Any other shareType returns quietly, before logging, and neither listener method is
            // called.
            return;
        }
        Log.d(TAG, "share:" + params);
        // Posting to the UI thread lets share be called from any thread; share returns before the
        // share screen opens, and the result only comes later through the callback.
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                api.shareMessage(appActivity, message, false);
            }
        });
    }

    /**
     * The SDK's share screen's result, handed on by the game activity. Other requests' results
     * are not Weibo's.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results carrying this request code are passed on; results of other requests are
        // ignored here.
        if (requestCode == SHARE_REQUEST_CODE) {
            onNewIntent(data);
        }
    }

    /**
     * Weibo's answer to the share, handed on by the game activity.
     */
    public static void onNewIntent(Intent intent) {
        // Before init there is no api, so any answer that arrives then is dropped without a
        // callback.
        if (api != null) {
            api.doResultIntent(intent, shareCallback);
        }
    }
}

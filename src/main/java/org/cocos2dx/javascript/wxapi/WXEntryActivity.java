/*
 * Receives WeChat's answers to login and share requests. Each intent, at creation or a later
 * relaunch, goes to WeChatLogin.api, which calls onReq or onResp; login answers clear the authing
 * flag and go to WeChatLogin, share answers go to WeChatShare, and the activity finishes after
 * each answer or at once when the intent is not WeChat's.
 */
package org.cocos2dx.javascript.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.seltedor.simplesdk.wechat.WeChatLogin;
import com.seltedor.simplesdk.wechat.WeChatShare;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat hands its answers to login and share requests to this activity.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent instead of the one the activity was
        // first started with.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // WeChatLogin.api must already exist when WeChat returns; an intent it does not recognise
        // just closes the activity.
        if (!WeChatLogin.api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // WeChat requests to the app are not handled; the activity only closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            // The authing flag is cleared before the result is handed on, so a new login can begin
            // from within the callback.
            WeChatLogin.setAuthing(false);
            WeChatLogin.wxCallback((SendAuth.Resp) resp);
        } else if (resp instanceof SendMessageToWX.Resp) {
            WeChatShare.wxCallback((SendMessageToWX.Resp) resp);
        }
        finish();
    }
}

/*
 * Receives WeChat's answer to a pay request and hands WeChatPay a success flag with the error
 * text, then finishes. An intent that arrives before pay has set up its API, or one that API does
 * not recognise, closes the activity straight away.
 */
package org.cocos2dx.javascript.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.seltedor.simplesdk.pay.wechat.WeChatPay;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat hands its answer to a pay request to this activity.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // The null check covers the case where WeChatPay was never initialised; handleIntent is
        // then never called and the activity closes.
        if (WeChatPay.getApi() == null || !WeChatPay.getApi().handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only pay responses are forwarded; any other response type is dropped and the activity
        // just closes.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Only ERR_OK counts as success; every other code, including a user cancel, goes to
            // WeChatPay as a failure together with WeChat's error text.
            WeChatPay.callback(resp.errCode == BaseResp.ErrCode.ERR_OK, resp.errStr);
        }
        finish();
    }
}

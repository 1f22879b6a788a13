/*
 * Stand-in for the SwiftPass pay plug-in (not served; the pay service is not rebuilt here). Its pay
 * screen answers with RESULT_OK and "resultCode": "success" paid, "fail" not paid or bad
 * parameters. It answers not paid; only a test's own call to setPaid changes that.
 */
package com.switfpass.pay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.switfpass.pay.MainApplication;
import com.switfpass.pay.bean.RequestMsg;

public class PayPlugin extends Activity {

    public static final int REQUEST_CODE = 4129;

    private static boolean paid;

    /** For tests only: how the pay service answers from now on. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static void unifiedAppPay(Activity activity, RequestMsg msg) {
        Intent intent = new Intent(activity, PayPlugin.class);
        intent.putExtra("requestMsg", msg);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RequestMsg msg = (RequestMsg) getIntent().getSerializableExtra("requestMsg");
        boolean valid = msg != null && !TextUtils.isEmpty(msg.getTokenId())
                && MainApplication.WX_APP_TYPE.equals(msg.getTradeType());
        setResult(RESULT_OK, new Intent().putExtra("resultCode", valid && paid ? "success" : "fail"));
        finish();
    }
}

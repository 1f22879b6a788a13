/*
 * Stand-in for the pay plug-in's API (not served; the pay service is not rebuilt here). A payment
 * is answered on the main thread through the receiver: "01" (failed, not paid) unless a test's own
 * call to setPaid says paid ("00"); an empty pay string is refused with "01" and error "E001".
 */
package com.bramelio.plugin.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bramelio.plugin.manager.route.dto.ResponseParams;
import com.bramelio.plugin.manager.route.impl.ReceivePayResult;

public class BramelioPlugin {

    private static final BramelioPlugin INSTANCE = new BramelioPlugin();
    private static boolean paid;

    private Activity activity;
    private ReceivePayResult receiver;

    public static BramelioPlugin getInstance() {
        return INSTANCE;
    }

    /** For tests only: how the pay service answers from now on. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    public BramelioPlugin setCallResultReceiver(ReceivePayResult receiver) {
        this.receiver = receiver;
        return this;
    }

    public void pay(String payString) {
        final ResponseParams response = new ResponseParams();
        if (activity == null || TextUtils.isEmpty(payString)) {
            response.respCode = "01";
            response.errorCode = "E001";
            response.respMsg = "参数错误";
        } else if (paid) {
            response.respCode = "00";
            response.respMsg = "支付成功";
        } else {
            response.respCode = "01";
            response.errorCode = "E002";
            response.respMsg = "未支付";
        }
        final ReceivePayResult target = receiver;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onBramelioTransResult(response);
            }
        });
    }
}

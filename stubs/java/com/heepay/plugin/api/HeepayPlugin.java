/*
 * Stand-in for the Heepay pay plug-in (not served; the pay service is not rebuilt here). Its pay
 * screen answers as the plug-in does, with result code 4128 and a respCode: "01" paid, "00" not
 * paid, "-1" bad parameters. It answers not paid; only a test's own call to setPaid changes that.
 */
package com.heepay.plugin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class HeepayPlugin extends Activity {

    public static final int REQUEST_CODE = 4127;
    public static final int RESULT_CODE = 4128;

    private static boolean paid;

    /** For tests only: how the pay service answers from now on. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** params: "tokenId,agentId,agentBillId,payType". */
    public static void pay(Activity activity, String params) {
        Intent intent = new Intent(activity, HeepayPlugin.class);
        intent.putExtra("params", params);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String params = getIntent().getStringExtra("params");
        String[] parts = params == null ? new String[0] : params.split(",", -1);
        boolean valid = parts.length == 4;
        for (String part : parts) {
            valid &= !TextUtils.isEmpty(part) && !"null".equals(part);
        }
        Intent result = new Intent();
        if (!valid) {
            result.putExtra("respCode", "-1").putExtra("respMessage", "参数错误");
        } else if (paid) {
            result.putExtra("respCode", "01").putExtra("respMessage", "支付成功");
        } else {
            result.putExtra("respCode", "00").putExtra("respMessage", "未支付");
        }
        setResult(RESULT_CODE, result);
        finish();
    }
}

/*
 * Hosts the "hfb", "xqt", "now" and "wft" payment flows. It shows progress text and, from the
 * "type" extra, calls the matching startPay. onResume triggers the xqt status query after the user
 * comes back from the external payment view. onActivityResult turns hfb and wft results into their
 * callbacks and then closes the screen.
 */
package com.seltedor.simplesdk.pay.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.example.simplesdk.pay.R;

public class WeChatPayActivity extends Activity {

	private TextView progressTips;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The no-title request must come before setContentView, which is why both window calls
		// happen first.
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_load);

		progressTips = findViewById(R.id.progressTips);

		progressTips.setText("申请下单...");

		Intent intent = getIntent();
		if (intent != null) {
			String payType = intent.getStringExtra("type");
			// Without a type, no payment starts and the screen stays on its initial progress text.
			if (TextUtils.isEmpty(payType)) {
				return;
			} else {
				if ("hfb".equals(payType)) {
					HfbWeChatPay.startPay(this);
				} else if ("xqt".equals(payType)) {
					XqtWeChatPay.startPay(this);
				} else if ("now".equals(payType)) {
					NowWeChatPay.startPay(this);
				} else {
					// Any non-empty type other than the three above starts the wft flow.
					WftWeChatPay.startPay(this);
				}
			}
		}
	}

	/**
	 * Called by XqtWeChatPay to report its progress.
	 */
	public void setProgressText(String msg) {
		progressTips.setText(msg);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onResume also runs right after onCreate, but isPaying becomes true only after PullWX
		// opens the payment URL, so the query runs when the user returns.
		if (XqtWeChatPay.isPaying) {
			XqtWeChatPay.queryResult();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// This branch belongs to hfb. respCode "01" reports success, "00" and "-1" report failure
		// with an empty message, and any other code makes no callback but still closes the screen.
		System.out.println("onActivityResult: resquestCode=" + requestCode);
		super.onActivityResult(requestCode, resultCode, intent);

		// 处理支付结果
		if (resultCode == 4128) {
			Bundle bundle = intent.getExtras();
			String respCode = bundle.getString("respCode");
			String respMessage = bundle.getString("respMessage");

			if (!TextUtils.isEmpty(respCode)) {
				// 支付成功
				if ("01".equals(respCode)) {
					Toast.makeText(getApplicationContext(), "支付成功",
							Toast.LENGTH_SHORT).show();

					HfbWeChatPay.callback(HfbWeChatPay.PayResult.SUCCESS, "");
				}
				// 支付失败
				if ("00".equals(respCode)) {
					Toast.makeText(getApplicationContext(), "支付失败...",
							Toast.LENGTH_SHORT).show();

					HfbWeChatPay.callback(HfbWeChatPay.PayResult.FAIL, "");
				}
				// 支付错误
				if ("-1".equals(respCode)) {
					Toast.makeText(getApplicationContext(), "支付失败",
							Toast.LENGTH_SHORT).show();

					HfbWeChatPay.callback(HfbWeChatPay.PayResult.FAIL, "");
				}
			}
		} else if ("wft".equals(getIntent().getStringExtra("type")) && intent != null) {
			String wftResult = intent.getStringExtra("resultCode");
			WftWeChatPay.callback("success".equalsIgnoreCase(wftResult) ? WftWeChatPay.PayResult.SUCCESS
					: WftWeChatPay.PayResult.FAIL, wftResult);
		}

		// Closes the screen for every result, including those that made no callback.
		finish();
	}
}

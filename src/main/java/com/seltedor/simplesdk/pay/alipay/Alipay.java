/*
 * Starts an Alipay payment from a JSON order and reports the outcome to a PayListener. pay parses
 * "order_info" and "order_id", keeps the listener and an Order in static fields, then runs
 * PayTask.pay on a new thread. handlePayResult then maps the returned status to onSuccess or
 * onFail, reading those same static fields. A second pay call made before the first result arrives
 * replaces the listener and order that the first result is reported with.
 */
package com.seltedor.simplesdk.pay.alipay;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.seltedor.simplesdk.pay.PayListener;
import com.seltedor.simplesdk.pay.SimpleSDKPay;

import org.json.JSONException;
import org.json.JSONObject;

public class Alipay {
	private static final String TAG = "Alipay";

	/**
	 * Set by pay and read by handlePayResult on the payment thread; both stay null until pay has
	 * run.
	 */
	private static PayListener payListener;
	private static Order order;

	public static final String PARTNER = "YOUR_PARTNER_ID";
	public static final String SELLER = "seller@merchant.example";
	public static final String MD5_KEY = "YOUR_MD5_KEY";

	private static final String NOTIFY_URL = "http://pay-notify.example:88/alipay_recharge";

	/**
	 * Returns the sign_type parameter in the quoted key="value" form, naming MD5 as the signing
	 * scheme.
	 */
	public static String getSignType() {
		return "sign_type=\"MD5\"";
	}

	/**
	 * Holds the order_id from the server JSON; pay always stores an empty sign.
	 */
	public static class Order {
		String id;
		String orderInfo;
		String sign;

		public Order(String id, String orderInfo, String sign) {
			this.id = id;
			this.orderInfo = orderInfo;
			this.sign = sign;
		}
	}

	public static final String ALIPAY_PKG_NAMG = "com.eg.android.AlipayGphone";

	/**
	 * Requires pay to have set payListener and order. Statuses "9000" and "8000" are both reported
	 * as success and "6001" as a cancel with a fixed message. Any other status, null included,
	 * fails with the Result's result text.
	 */
	private static void handlePayResult(String rawResult) {
		Result resultObj = new Result(rawResult);
		String resultStatus = resultObj.resultStatus;
		System.out.println("resultObj.memo:" + resultObj.memo);
		System.out.println("resultObj.result:" + resultObj.result);

		if (TextUtils.equals(resultStatus, "9000")) {
			SimpleSDKPay.showToast("支付成功！");

			payListener.onSuccess(order.id);
		} else if (TextUtils.equals(resultStatus, "8000")) {
			SimpleSDKPay.showToast("支付结果确认中");
			payListener.onSuccess(order.id);
		} else if (TextUtils.equals(resultStatus, "6001")) {
			SimpleSDKPay.showToast("支付取消");
			payListener.onFail(order.id, "支付取消");
		} else {
			SimpleSDKPay.showToast("支付失败");
			payListener.onFail(order.id, resultObj.result);
		}
	}

	/**
	 * The listener is stored before parsing. On bad JSON the caller's orderId is reported
	 * synchronously; later results report the "order_id" from the JSON instead.
	 */
	public static void pay(final Activity activity, String orderId,
			String jsonData, PayListener listener) {
		payListener = listener;

		Log.d(TAG, jsonData);
		final String payInfo;
		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			payInfo = jsonObj.getString("order_info");

			String id = jsonObj.getString("order_id");

			order = new Order(id, payInfo, "");
		} catch (JSONException e) {
			e.printStackTrace();

			listener.onFail(orderId, "充值参数错误");

			return;
		}

		Log.d(TAG, payInfo);
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(activity);
				// PayTask.pay blocks until the payment flow returns its raw result string, which
				// is why it runs on its own thread rather than the caller's.
				String result = alipay.pay(payInfo, true);
				handlePayResult(result);
			}
		};
		new Thread(payRunnable).start();
	}
}

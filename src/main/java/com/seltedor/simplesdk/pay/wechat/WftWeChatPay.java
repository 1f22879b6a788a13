/*
 * Drives a payment through PayPlugin in two steps. pay parses "token_id" and "order" into a static
 * PayInfo and opens WeChatPayActivity with type "wft". The activity calls startPay, which sends
 * the token as a WeChat app-type request. The activity's onActivityResult then reports through
 * callback.
 */
package com.seltedor.simplesdk.pay.wechat;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.seltedor.simplesdk.pay.PayListener;
import com.switfpass.pay.MainApplication;
import com.switfpass.pay.activity.PayPlugin;
import com.switfpass.pay.bean.RequestMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class WftWeChatPay {
	private static final String TAG = "WftWeChatPay";

	enum PayResult {
		SUCCESS, FAIL, CANCEL
	}

	public static class PayInfo {
		public String order;// 业务订单号
		public String tokenId;

		public PayInfo(String order, String tokenId) {
			this.order = order;
			this.tokenId = tokenId;
		}
	}

	private static PayInfo payInfo;
	private static PayListener payListener;

	/**
	 * On bad JSON the caller's orderId is reported; later results use the JSON "order" value.
	 */
	public static void pay(final Activity activity, String orderId,
			String jsonData, PayListener listener) {
		payListener = listener;

		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			String tokenId = jsonObj.getString("token_id");
			String order = jsonObj.getString("order");

			payInfo = new PayInfo(order, tokenId);
		} catch (JSONException e) {
			e.printStackTrace();

			listener.onFail(orderId, "充值参数错误");

			return;
		}

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(activity, WeChatPayActivity.class);
				intent.putExtra("type", "wft");
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * Only the token is sent; the trade type is the plugin's WeChat app constant. Requires a prior
	 * successful pay.
	 */
	public static void startPay(Activity activity) {
		Log.i(TAG, "token_id=" + payInfo.tokenId);

		RequestMsg msg = new RequestMsg();
		msg.setTokenId(payInfo.tokenId);
		msg.setTradeType(MainApplication.WX_APP_TYPE);

		PayPlugin.unifiedAppPay(activity, msg);
	}

	/**
	 * CANCEL and FAIL both reach onFail, keyed by payInfo.order.
	 */
	static void callback(PayResult result, String msg) {
		switch (result) {
		case SUCCESS:
			payListener.onSuccess(payInfo.order);
			break;
		case CANCEL:
		case FAIL:
			payListener.onFail(payInfo.order, msg);
			break;

		default:
			break;
		}
	}
}

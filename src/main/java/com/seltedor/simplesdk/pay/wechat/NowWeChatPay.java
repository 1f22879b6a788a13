/*
 * Drives a payment through BramelioPlugin in two steps. pay stores the caller's orderId and the
 * JSON "payString" in a static PayInfo, then opens WeChatPayActivity with type "now". The activity
 * calls startPay, which initialises the plugin singleton, registers a receiver for the transaction
 * result and starts payment with payString. The receiver maps the response code to callback, which
 * reports to the stored listener, and then finishes the activity.
 */
package com.seltedor.simplesdk.pay.wechat;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.bramelio.plugin.api.BramelioPlugin;
import com.bramelio.plugin.manager.route.dto.ResponseParams;
import com.bramelio.plugin.manager.route.impl.ReceivePayResult;
import com.seltedor.simplesdk.pay.PayListener;

import org.json.JSONException;
import org.json.JSONObject;

public class NowWeChatPay {

	static enum PayResult {
		SUCCESS, FAIL, CANCEL
	}

	public static class PayInfo {
		public String orderId;
		public String payMessage;

		public PayInfo(String orderId, String payMessage) {
			this.orderId = orderId;
			this.payMessage = payMessage;
		}
	}

	private static BramelioPlugin bramelioPlugin;

	private static PayInfo payInfo;
	private static PayListener payListener;

	/**
	 * Unlike the other flows, results report the orderId given here, not an id read from the JSON.
	 */
	public static void pay(final Activity activity, String orderId,
			String jsonData, PayListener listener) {
		payListener = listener;

		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			String payString = jsonObj.getString("payString");

			payInfo = new PayInfo(orderId, payString);
		} catch (JSONException e) {
			e.printStackTrace();

			listener.onFail(orderId, "充值参数错误");

			return;
		}

		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent(activity, WeChatPayActivity.class);
				intent.putExtra("type", "now");
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * The receiver must be registered before pay is invoked on the chained result, because it is
	 * what delivers the transaction response.
	 */
	public static void startPay(final Activity activity) {
		Log.d("NowWeChatPay", payInfo.payMessage);
		
		BramelioPlugin.getInstance().init(activity);
		
		BramelioPlugin.getInstance().setCallResultReceiver(new ReceivePayResult() {
			
			@Override
			public void onBramelioTransResult(ResponseParams response) {
				String respCode = response.respCode;// respCode 等于“00” 表示交易成功
				String respMsg = response.respMsg;// 交易信息描述
				String errorCode = response.errorCode;// 错误代码
				StringBuilder payMessage = new StringBuilder();
				// "00" reports success. "02" only builds a log message and makes no listener call.
				// Any code other than "00", "01" or "02" reports FAIL with the literal text
				// "errorMsg".
				if (respCode.equals("00")) {// 支付成功
					payMessage.append("交易状态:").append("成功");
					callback(PayResult.SUCCESS, "支付成功");
				} else if (respCode.equals("02")) {// 支付过程取消
					payMessage.append("交易状态:").append("取消");
				} else if (respCode.equals("01")) {// 支付失败
					callback(PayResult.CANCEL, "用户取消");
					payMessage.append("交易状态:").append("失败").append("\n");
					payMessage.append("错误码:").append(errorCode).append("原因:"
							+ respMsg);
				} else {// 支付失败
					callback(PayResult.FAIL, "errorMsg");
					payMessage.append("respCode=").append(respCode).append("\n");
					payMessage.append("respMsg=").append(respMsg);
				}
				// payMessage is only logged and printed and never reaches the listener.
				Log.d("NowWeChatPay", payMessage.toString());
				String errorMsg = payMessage.toString();
				System.out.println("errorMsg=" + errorMsg);
				// Runs after every response code, closing the WeChatPayActivity that pay opened.
				activity.finish();
			}
		}).pay(payInfo.payMessage);
	}

	/**
	 * CANCEL and FAIL both go to onFail; each call reports payInfo.orderId.
	 */
	static void callback(PayResult result, String msg) {
		switch (result) {
		case SUCCESS:
			payListener.onSuccess(payInfo.orderId);
			break;
		case CANCEL:
		case FAIL:
			payListener.onFail(payInfo.orderId, msg);
			break;

		default:
			break;
		}
	}
}

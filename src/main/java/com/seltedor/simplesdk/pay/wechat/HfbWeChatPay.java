/*
 * Drives a two-step payment. pay parses "order", "token_id" and "agent_id" into a static PayInfo
 * and opens WeChatPayActivity with type "hfb". That activity then calls startPay, which hands a
 * comma-joined parameter string to HeepayPlugin.pay. The activity's onActivityResult reports the
 * outcome through callback, so startPay and callback both need a prior successful pay.
 */
package com.seltedor.simplesdk.pay.wechat;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.heepay.plugin.api.HeepayPlugin;
import com.seltedor.simplesdk.pay.PayListener;

import org.json.JSONException;
import org.json.JSONObject;

public class HfbWeChatPay {
	
	/**
	 * callback treats CANCEL exactly like FAIL.
	 */
	static enum PayResult {
		SUCCESS, FAIL, CANCEL
	}

	public static class PayInfo {
		public String tokenId;
		public String agentId;
		public String agentBillId;

		public PayInfo(String tokenId, String agentId, String agentBillId) {
			this.tokenId = tokenId;
			this.agentId = agentId;
			this.agentBillId = agentBillId;
		}
	}

	private static PayInfo payInfo;
	private static PayListener payListener;

	public static void pay(final Activity activity, String orderId,
			String jsonData, PayListener listener) {
		payListener = listener;

		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			String agentBillId = jsonObj.getString("order");
			String tokenId = jsonObj.getString("token_id");
			String agentId = jsonObj.getString("agent_id");

			payInfo = new PayInfo(tokenId, agentId, agentBillId);
		} catch (JSONException e) {
			e.printStackTrace();

			listener.onFail(orderId, "充值参数错误");

			return;
		}

		// Posting to the UI thread lets pay be called from any thread.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent(activity, WeChatPayActivity.class);
				intent.putExtra("type", "hfb");
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * Example: tokenId "t", agentId "a" and agentBillId "b" give "t,a,b,30". The field order is
	 * fixed, and the trailing 30 is a constant that is always appended.
	 */
	public static void startPay(Activity activity) {
		String paramStr = payInfo.tokenId + "," + payInfo.agentId + ","
				+ payInfo.agentBillId + "," + "30";
		Log.d("HfbWXPay", "paramStr=" + paramStr);

		HeepayPlugin.pay(activity, paramStr);
	}

	/**
	 * Reports against agentBillId, which is the JSON "order" value rather than the orderId passed
	 * to pay.
	 */
	static void callback(PayResult result, String msg) {
		switch (result) {
		case SUCCESS:
			payListener.onSuccess(payInfo.agentBillId);
			break;
		case CANCEL:
		case FAIL:
			payListener.onFail(payInfo.agentBillId, msg);
			break;

		default:
			break;
		}
	}
}

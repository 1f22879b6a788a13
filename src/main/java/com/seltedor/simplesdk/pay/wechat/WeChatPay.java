/*
 * Sends a WeChat OpenSDK app-pay request built from server JSON. pay parses the fields, creates an
 * IWXAPI for the parsed appid and sends a PayReq. The outcome comes back later through callback,
 * which reports against the orderId that pay stored. getApi exposes the same IWXAPI instance so
 * the response can be handled with it.
 */
package com.seltedor.simplesdk.pay.wechat;

import android.app.Activity;

import com.seltedor.simplesdk.pay.PayListener;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatPay {

	/**
	 * Replaced on every pay call; appid is set as a side effect of parsePayInfo.
	 */
	private static IWXAPI wxApi;
	private static String appid;
	private static PayInfo payInfo;
	private static PayListener listener;
	private static String orderId;

	public static IWXAPI getApi() {
		return wxApi;
	}

	public static class PayInfo {
		public String partnerId;
		public String prepayId;
		public String nonceStr;
		public String timeStamp;
		public String sign;
	}

	/**
	 * orderId is stored only after parsing succeeds, while the listener is stored before parsing.
	 */
	public static void pay(Activity activity, String orderId, String data,
			PayListener listener) {
		WeChatPay.listener = listener;

		payInfo = parsePayInfo(data);
		if (payInfo == null) {
			listener.onFail(orderId, "参数有误");
			return;
		}

		WeChatPay.orderId = orderId;

		wxApi = WXAPIFactory.createWXAPI(activity, appid);

		PayReq req = new PayReq();
		req.appId = appid;
		req.partnerId = payInfo.partnerId;
		req.prepayId = payInfo.prepayId;
		// The package field is a fixed literal; every other field is copied unchanged from the
		// server JSON.
		req.packageValue = "Sign=WXPay";
		req.nonceStr = payInfo.nonceStr;
		req.timeStamp = payInfo.timeStamp;
		req.sign = payInfo.sign;
		wxApi.sendReq(req);
	}

	/**
	 * Returns null for malformed JSON or any missing key. appid may already be updated by then:
	 * JSON with "appid" but no "sign" changes appid and still returns null.
	 */
	private static PayInfo parsePayInfo(String data) {
		PayInfo info = new PayInfo();

		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace();

			info = null;
		}

		if (jsonObj != null) {
			try {
				appid = jsonObj.getString("appid");
				info.partnerId = jsonObj.getString("partnerid");
				info.nonceStr = jsonObj.getString("noncestr");
				info.prepayId = jsonObj.getString("prepayid");
				info.timeStamp = jsonObj.getString("timestamp");
				info.sign = jsonObj.getString("sign");
			} catch (JSONException e) {
				e.printStackTrace();

				info = null;
			}
		}

		return info;
	}

	/**
	 * Uses the listener and orderId from the latest pay call.
	 */
	public static void callback(boolean success, String errMsg) {
		if (success) {
			listener.onSuccess(orderId);
		} else {
			listener.onFail(orderId, errMsg);
		}
	}
}

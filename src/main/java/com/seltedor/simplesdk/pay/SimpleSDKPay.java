/*
 * Routes a payment request to the provider helper matching a PayWay value, passing the stored game
 * activity, item id, callback extra string and listener on unchanged. init must run first, because
 * pay and showToast both use the static activity it stores. NOWPAY_ALIPAY has no case, so that way
 * returns without touching the listener.
 */
package com.seltedor.simplesdk.pay;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.seltedor.simplesdk.pay.alipay.Alipay;
import com.seltedor.simplesdk.pay.wechat.HfbWeChatPay;
import com.seltedor.simplesdk.pay.wechat.NowWeChatPay;
import com.seltedor.simplesdk.pay.wechat.WeChatPay;
import com.seltedor.simplesdk.pay.wechat.WftWeChatPay;
import com.seltedor.simplesdk.pay.wechat.XqtWeChatPay;

public class SimpleSDKPay {
	private static final String TAG = "SimpleSDKPay";

	private static Activity gameActivity;
	
	/**
	 * 支付初始化
	 */
	public static void init(Activity game){
		// Only stores the activity; no provider is set up here.
		gameActivity = game;
	}
	
	/**
	 * 支付主函数
	 */
	public static  void pay(PayWay way, String itemId, String cbExtra, final PayListener listener){
		// way must be non-null, since way.name() here, and the switch below, throw
		// NullPointerException on null.
		Log.i(TAG, "pay way=" + way.name() + ", pay params=" + cbExtra);
		
		switch (way) {
		case WECHAT: // 微信支付
			WeChatPay.pay(gameActivity, itemId, cbExtra, listener);
			break;
		case ALIPAY: // 阿里支付
			Alipay.pay(gameActivity, itemId, cbExtra, listener);
			break;
		case XQTPAY: // 微信支付
			XqtWeChatPay.pay(gameActivity, itemId, cbExtra, listener);
			break;
		case HEEPAY: //汇付宝
			HfbWeChatPay.pay(gameActivity, itemId, cbExtra, listener);
			break;
		case WFTPAY: //威富通
			WftWeChatPay.pay(gameActivity, itemId, cbExtra, listener);
			break;
			
		case NOWPAY_WECHAT: //现在支付的微信支付
			NowWeChatPay.pay(gameActivity, itemId, cbExtra, listener);
			break;
		default:
			break;
		}
	}
	
	public static void showToast(final String msg) {
		// Posted to the UI thread so a toast can be shown from any thread.
		gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(gameActivity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * 支付方式
	 */
	public enum PayWay{
		ALIPAY,
		WECHAT,
		XQTPAY,
		HEEPAY,
		WFTPAY,
		NOWPAY_WECHAT,
		NOWPAY_ALIPAY
	};
}

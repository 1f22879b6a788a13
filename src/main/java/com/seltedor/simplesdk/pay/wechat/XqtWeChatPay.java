/*
 * Pays through an HTTP gateway and an external payment view. pay stores the Order and opens
 * WeChatPayActivity with type "xqt". startPay builds a GET request from the order,
 * GetPaystrAsyncTask fetches it and extracts a payment URL, and PullWX opens that URL and sets
 * isPaying. When the activity resumes, queryResult fetches the order state; QueryResultAsyncTask
 * reports "1" as success and any other state as failure, then closes the activity. The order,
 * listener, activity and isPaying are static and shared across these steps.
 */
package com.seltedor.simplesdk.pay.wechat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.seltedor.simplesdk.pay.PayListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class XqtWeChatPay {

	/**
	 * The constructor multiplies amount by 100, so 6 becomes 600. Any amount above 21474836
	 * overflows the int.
	 */
	public static class Order {
		public String id;
		public int amount;
		public String orderName;
		public String orderDetail;
		public String consumerId;
		public String notifyUrl;
		public String sign;
		public String querySign;

		public Order(String id, int amount, String name, String detail,
				String consumerId, String notifyUrl, String sign,
				String querySign) {
			this.id = id;
			this.amount = amount * 100;
			this.orderName = name;
			this.consumerId = consumerId;
			this.notifyUrl = notifyUrl;
			this.orderDetail = detail;
			this.sign = sign;
			this.querySign = querySign;
		}
	}

	private static final String TAG = "WeChatPay";

	private static Order order;
	private static PayListener payListener;

	/**
	 * Set by startPay; every later progress update and finish call goes through it.
	 */
	private static WeChatPayActivity mActivity;

	/**
	 * Set true once the payment URL is opened and cleared when a query result is handled, so each
	 * return to the activity triggers at most one pending query.
	 */
	public static boolean isPaying;

	/**
	 * The cast requires a WeChatPayActivity. Order values, including the already multiplied
	 * amount, are concatenated without encoding, so they must already be safe inside a query
	 * string.
	 */
	static void startPay(Activity activity) {
		mActivity = (WeChatPayActivity) activity;

		String reqUrl = "https://www.zhifuka.net/gateway/weixin/wap-weixinpay.asp?"
				+ "customerid="
				+ order.consumerId
				+ "&sdcustomno="
				+ order.id
				+ "&orderAmount="
				+ order.amount
				+ "&cardno=41"
				+ "&noticeurl=" + order.notifyUrl
				+ "&backurl=www.merchant.example"
				+ "&mark=APP" + "&remarks=" + order.orderName + "&VSystem=2"
				+ "&zftype=2" + "&sign=" + order.sign;
		Log.d(TAG, "reqUrl=" + reqUrl);

		GetPaystrAsyncTask task = new GetPaystrAsyncTask();
		task.execute(reqUrl);
	}

	/**
	 * All eight keys are required, and "amount" must parse as an int. "sign2" signs the order
	 * request and "query_sign" the status query. Later callbacks use the JSON "order" value, not
	 * the orderId argument.
	 */
	public static void pay(final Activity activity, String orderId, String jsonData,
			PayListener listener) {
		payListener = listener;

		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			String id = jsonObj.getString("order");
			int amount = jsonObj.getInt("amount");
			String name = jsonObj.getString("orderName");
			String detail = jsonObj.getString("orderDetail");
			String sign = jsonObj.getString("sign2");
			String notifyUrl = jsonObj.getString("notify_url");
			String consumerId = jsonObj.getString("consumer_id");
			String querySign = jsonObj.getString("query_sign");

			order = new Order(id, amount, name, detail, consumerId, notifyUrl,
					sign, querySign);
		} catch (JSONException e) {
			e.printStackTrace();

			listener.onFail(orderId, "充值参数错误");

			return;
		}

		// The intent is built here and captured as final for the UI-thread runnable.
		final Intent intent = new Intent(activity, WeChatPayActivity.class);
		intent.putExtra("type", "xqt");

		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * isPaying is set after the view is launched, so the activity's next onResume starts the
	 * status query.
	 */
	private static void PullWX(String payStr) {
		Uri uri = Uri.parse(payStr);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		mActivity.startActivity(i);

		isPaying = true;
		mActivity.setProgressText("启动微信支付...");
	}

	/**
	 * Runs once per resume while isPaying is true. Example: state "1" reports success, and state
	 * "0" reports failure.
	 */
	public static void queryResult() {
		String queryUrl = "https://www.zhifuka.net/gateway/zx_orderquery.asp?"
				+ "customerid=" + order.consumerId + "&sdcustomno=" + order.id
				+ "&mark=APP" + "&sign=" + order.querySign;

		QueryResultAsyncTask task = new QueryResultAsyncTask();

		mActivity.setProgressText("查询支付结果...");

		task.execute(queryUrl);
	}

	static class QueryResultAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
			return ServerToClient(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			Log.i("XqtPay", "query result=" + result);

			// An empty result covers a non-200 reply, a network exception or an empty body, since
			// ServerToClient returns "" in each of those cases.
			if (TextUtils.isEmpty(result)) {
				payListener.onFail(XqtWeChatPay.order.id, "查询失败");
				isPaying = false;
				mActivity.finish();
				return;
			}

			String query_result;
			try {
				// Takes the text between the state item's value marker and the start of the
				// following sd51no item, so `value="1" /><item name="sd51no` yields "1". If the
				// end marker is absent, indexOf returns -1, substring throws, and the catch
				// empties the value.
				query_result = result
						.substring(
								result.indexOf("<item name=\"state\" value=\"")
										+ "<item name=\"state\" value=\"".length(),
								result.indexOf("\" /><item name=\"sd51no"));
			} catch (Exception e) {
				e.printStackTrace();

				// an unexpected response is treated as a failed query
				query_result = "";
			}
			Log.i("XqtPay", "query_result=" + query_result);

			if (TextUtils.isEmpty(query_result)) {
				payListener.onFail(XqtWeChatPay.order.id, "查询失败");
				isPaying = false;
				mActivity.finish();
				return;
			}

			// Cleared before the listener is called, so a later resume does not query again.
			isPaying = false;

			if (query_result.equals("1")) {
				payListener.onSuccess(XqtWeChatPay.order.id);
			} else {
				payListener.onFail(XqtWeChatPay.order.id, "支付失败");
			}
			mActivity.finish();
		}
	}

	/**
	 * Expects the url item to be last, immediately before the closing items and fill tags. Its
	 * failure paths leave isPaying false, so resuming the activity starts no query.
	 */
	static class GetPaystrAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
			return ServerToClient(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			Log.i("XqtPay", "result=" + result);

			if (TextUtils.isEmpty(result)) {
				payListener.onFail(XqtWeChatPay.order.id, "下单失败");
				mActivity.finish();
				return;
			}

			String payStr = null;
			try {
				payStr = result.substring(result
						.indexOf("<item name=\"url\" value=\"")
						+ "<item name=\"url\" value=\"".length(), result
						.indexOf("\" /></items></fill>"));
			} catch (Exception e) {
				e.printStackTrace();

				payListener.onFail(XqtWeChatPay.order.id, "下单失败");
				mActivity.finish();
				return;
			}

			Log.i("XqtPay", "pay_str=" + payStr);

			PullWX(payStr);
		}
	}

	/**
	 * Returns "" on a non-200 reply or any exception; a 200 body is decoded as GBK. It is called
	 * only from doInBackground, off the main thread.
	 */
	static String ServerToClient(String reqUrl) {
		String result = "";

		try {
			URL url = new URL(reqUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = conn.getInputStream();

				result = readData(inputStream, "GBK");

				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Reads to end of stream in 1024-byte chunks and closes the input stream. An unsupported
	 * charset name throws, which ServerToClient catches and turns into "".
	 */
	static String readData(InputStream inSream, String encode) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inSream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		byte[] data = outStream.toByteArray();
		outStream.close();
		inSream.close();
		return new String(data, encode);
	}

	public interface QueryListener {
		public void onFinish();
	}

	enum PayResult {
		SUCCESS, FAIL, CANCEL
	}
}

/*
 * A static facade that a game activity calls for third-party login, sharing, clipboard access,
 * location, a progress dialog and push registration, mostly by forwarding to per-platform helper
 * classes. init stores the game activity in a static field and must run first, because
 * initWechatSDK, initQQSDK, initWeiboSDK, showToast and wxLogin all read that field. login
 * normalises its arguments and routes the WeChat type to wxLogin, which turns the helper's token
 * and open id into a result map, while share routes by a share-way number. The host activity
 * forwards onNewIntent and onActivityResult here so the Weibo and QQ helpers receive their
 * platform callbacks.
 */
package com.seltedor.simplesdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.seltedor.simplesdk.bean.ShareParams;
import com.seltedor.simplesdk.qq.TXQQShare;
import com.seltedor.simplesdk.utils.LocationUtil;
import com.seltedor.simplesdk.utils.SDKNetworkUtils;
import com.seltedor.simplesdk.utils.Util;
import com.seltedor.simplesdk.wechat.WeChatLogin;
import com.seltedor.simplesdk.wechat.WeChatShare;
import com.seltedor.simplesdk.weibo.WeiboShare;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.yolanda.nohttp.NoHttp;

import java.util.HashMap;
import java.util.Map;

public class SimpleSDK
{

	private static final String TAG = "SimpleSDK";

	/**
	 * At most one progress dialog is held: showProgress replaces it and closeProgress clears it.
	 */
	private static ProgressDialog dialog;
	/**
	 * Set only by init and null until then, so the methods that read it fail if init has not been
	 * called.
	 */
	private static Activity gameActivity;


	/**
	 * 初始化
	 */
	public static void init(Activity game, String appId, String app_secret)
	{
		// Stored before the helpers are initialised, so later calls such as initQQSDK can reuse
		// it.
		gameActivity = game;

		// 初始化NoHttp
		NoHttp.initialize(game.getApplication());
		WeChatLogin.init(game, appId, app_secret);
		WeChatShare.init(game, appId);
		SDKNetworkUtils.getIP(null);
	}

	public static void initWechatSDK(String app_id)
	{
		WeChatLogin.init(gameActivity, app_id);
		WeChatShare.init(gameActivity, app_id);
	}

	public static void initQQSDK(String appId)
	{
		TXQQShare.init(gameActivity, appId);
	}

	public static void initWeiboSDK(String appId)
	{
		WeiboShare.init(gameActivity, appId);
	}

	/**
	 * 第三方登录
	 */
	public static void login(Map<String, Object> params, LoginType loginType, final LoginListener listener)
	{
		// A null map becomes empty and a null type defaults to WECHAT, so login(null, null,
		// listener) starts a plain WeChat login.
		if(params == null)
		{
			params = new HashMap<String, Object>();
		}
		if(loginType == null)
		{
			loginType = LoginType.WECHAT;
		}

		// Each entry adds ",key=value" to the log line; for example {switch_account=true} with
		// WECHAT logs "login:loginType=WECHAT,switch_account=true".
		StringBuilder data = new StringBuilder("");
		for(Map.Entry<String, Object> entry : params.entrySet())
		{
			data.append(",");
			data.append(entry.getKey());
			data.append("=");
			data.append(entry.getValue());
		}
		Log.i(TAG, "login:loginType=" + loginType.name() + data.toString());

		// Only the WeChat type has a handler here.
		switch(loginType)
		{
			case WECHAT:
				wxLogin(params, listener);
				break;
			default:
				break;
		}
	}

	private static void wxLogin(Map<String, Object> params, final LoginListener listener)
	{
		// A missing switch flag means false; a present value must be a Boolean, or the cast throws
		// ClassCastException.
		Object obj = params.get(LoginParamKey.SWITCH_ACCOUNT);

		boolean isSwitchAccount;
		if(obj == null)
		{
			isSwitchAccount = false;
		}
		else
		{
			isSwitchAccount = (Boolean)obj;
		}

		WeChatLogin.login(gameActivity, isSwitchAccount, new WeChatLogin.WeChatLoginListener()
		{
			@Override
			public void onSuccess(String wxtoken, String wxOpenId)
			{
				// Callers read the result under the keys "wxtoken" and "wxopenid".
				Map<String, String> loginResult = new HashMap<String, String>();
				loginResult.put("wxtoken", wxtoken);
				loginResult.put("wxopenid", wxOpenId);

				listener.onSuccess(loginResult);
			}

			@Override
			public void onFail(String reason)
			{
				listener.onFail(reason);
			}
		});
	}

	/**
	 * 显示进度条
	 */
	public static void showProgress(Context activity, String msg, DialogInterface.OnCancelListener cancelListener)
	{
		// The previous dialog is dismissed and dropped first, so repeated calls never stack
		// dialogs.
		if(dialog != null)
		{
			if(dialog.isShowing())
				dialog.dismiss();
			dialog = null;
		}

		dialog = new ProgressDialog(activity);
		dialog.setTitle(msg);
		dialog.setCanceledOnTouchOutside(false);
		// The back key can cancel the dialog but a touch outside cannot; cancelListener, when
		// given, lets the caller react to that cancel.
		dialog.setCancelable(true);
		if(cancelListener != null)
		{
			dialog.setOnCancelListener(cancelListener);
		}
		dialog.show();

	}

	/**
	 * 关闭进度条
	 */
	public static void closeProgress()
	{
		// The reference is cleared only while the dialog is showing; one already cancelled by the
		// user keeps its reference until the next showProgress replaces it.
		if(dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * 分享
	 */
	public static void share(Activity act, ShareParams sp, final ShareListener listener)
	{
		// A null sp is reported to the listener as a failure, so the listener must be non-null
		// here.
		if(sp == null)
		{
			Log.d(TAG, "ShareParams不能为null");
			listener.onFail("ShareParams不能为null");
			return;
		}
		Log.d(TAG, "Share: " + sp.toString());

		// Ways 1 and 2 go to WeChat, 3 to Weibo, and 4 and 5 to QQ; any other number returns
		// without calling the listener.
		switch(sp.getShareWay())
		{
			// 微信
			case 1:
			case 2:
				WeChatShare.share(sp, listener);
				break;
			// 微博
			case 3:
				WeiboShare.share(sp, listener);
				break;
			// QQ
			case 4:
			case 5:
				TXQQShare.share(sp, listener);
				break;

			default:
				break;
		}
	}

	public static String getDeviceID(Context context)
	{
		return Util.getDeviceID(context);
	}

	public static void showToast(final String msg)
	{
		// Posting to the UI thread lets this be called from any thread, but it needs init to have
		// stored the activity.
		gameActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(gameActivity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void onNewIntent(Intent i)
	{
		WeiboShare.onNewIntent(i);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every result is handed to both the QQ and Weibo helpers.
		TXQQShare.onActivityResult(requestCode, resultCode, data);
		WeiboShare.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 将字符串复制到剪贴板
	 */
	public static void copyToClipboard(final Activity act, final String content)
	{
		Log.d("appsdk", "copyToClipboard(),activity=" + act + ",content=" + content);

		// A null activity or empty content is only logged and returns without a toast or a
		// clipboard change.
		if(act == null)
		{
			Log.d("appsdk", "复制到粘贴板失败，参数有误");
			return;
		}

		if(TextUtils.isEmpty(content))
		{
			Log.d("appsdk", "复制到粘贴板失败，参数有误");
			return;
		}

		// The clipboard write and its confirmation toast run on the activity's UI thread.
		act.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ClipboardManager clipboard = (ClipboardManager)act.getSystemService(Context.CLIPBOARD_SERVICE);

				// 创建普通字符型ClipData
				ClipData mClipData = ClipData.newPlainText("appsdk", content);
				// 将ClipData内容放到系统剪贴板里。
				clipboard.setPrimaryClip(mClipData);

				Toast.makeText(act.getApplicationContext(), "已复制到粘贴板", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 从剪贴板读取文本
	 * 
	 * @return 剪贴板中的字符串，没有文本时为null
	 */
	public static String pasteFromClipboard(final Activity act)
	{
		// Stays null when act is null, the clipboard is empty, or the primary clip is not plain
		// text; otherwise it becomes the text of the first item, so a copied "abc" returns "abc".
		String strPaste = null;
		Log.d("appsdk", "copyToClipboard(),activity=" + act);

		if(act == null)
		{
			Log.d("appsdk", "粘贴失败，参数有误");
			return strPaste;
		}

		// Unlike copyToClipboard, the clipboard is read on the calling thread.
		ClipboardManager clipboard = (ClipboardManager)act.getSystemService(Context.CLIPBOARD_SERVICE);
		// 判断剪贴板中是否有数据
		if(!clipboard.hasPrimaryClip())
		{
			return strPaste;
		}
		// 获取剪贴板中ClipData的数据描述
		ClipDescription description = clipboard.getPrimaryClipDescription();
		if(!description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
		{
			return strPaste;
		}
		// 获得剪贴板中的数据
		ClipData data = clipboard.getPrimaryClip();
		// 将剪贴板中的数据转换成字符串形式
		strPaste = data.getItemAt(0).getText().toString();
		return strPaste;
	}

	/**
	 * WECHAT is the only login type, and also the default login uses for a null type.
	 */
	public enum LoginType
	{
		WECHAT
	};

	/**
	 * 登录参数
	 */
	public interface LoginParamKey
	{
		/** 切换账号 */
		String SWITCH_ACCOUNT = "switch_account";
	}

	/**
	 * @return 经纬度字符串
	 */
	public static String getLongitudeLatitude()
	{
		return LocationUtil.getLongitudeLatitude();
	}

	public static void getLongitudeLatitude(LocationUtil.GetLocationListener listener)
	{
		LocationUtil.getLongitudeLatitude(listener);
	}

	/**
	 * 根据两点的经纬度计算两点距离
	 */
	public static double calculateLineDistance(Double lat1, Double lng1, Double lat2, Double lng2)
	{
		return LocationUtil.calculateLineDistance(lat1, lng1, lat2, lng2);
	}
	
	/*****************嵌入信鸽sdk*******************************/
	public static void registerXGPush(Activity game, String channelId)
	{
	}
	/**
	 * Turns off XG third-party push channels and debug output, then registers the device; success
	 * logs the device token and failure logs the error code and message, and neither is reported
	 * to the caller.
	 */
	public static void registerXGPush(Activity game){
		//关闭信鸽三方推送
		XGPushConfig.enableOtherPush(game, false);
		//关闭debug开关
		XGPushConfig.enableDebug(game, false);
		
		//init 信鸽sdk
		XGPushManager.registerPush(game, new XGIOperateCallback()
	    {
			@Override
			public void onSuccess(Object data, int flag)
			{
				Log.d("xgTPush", "信鸽注册成功，设备token为：" + data);
			}

			@Override
			public void onFail(Object data, int errCode, String msg)
			{
				Log.d("xgTPush", "信鸽注册失败，错误码：" + errCode + ",错误信息：" + msg);
			}
	    });
	}
}

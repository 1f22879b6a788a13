/*
 * An invisible fullscreen activity that holds the foreground while WeChat handles authorization.
 * onCreate registers it with WeChatLogin, marks authorization as in progress and calls wxAuth;
 * wxCallback normally finishes it. If it resumes a second time while still authorizing, it reports
 * a cancel.
 */
package com.seltedor.simplesdk.wechat;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.seltedor.simplesdk.SimpleSDK;

public class WeChatLoginActivity extends Activity {
	private static String TAG = "WeChatLoginActivity";
	/**
	 * The first onResume follows onCreate directly and is not a return from WeChat.
	 */
	private boolean firstResume = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                      WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setVisible(false);
        WeChatLogin.loginActivity = this;
		SimpleSDK.showProgress(this, "微信授权中...", null);
		WeChatLogin.setAuthing(true);
		WeChatLogin.wxAuth();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 从微信返回时仍在认证中，视为用户取消
		if(!firstResume && WeChatLogin.isAuthing()){
			Log.d(TAG, "取消微信授权");
			WeChatLogin.noAuth();
			finish();
		}
		firstResume = false;
	}
	
    @Override
    protected void onDestroy() {
    	SimpleSDK.closeProgress();
    	super.onDestroy();
    }
}

/*
 * Game activity on top of the Cocos engine: after the engine's own onCreate it starts crash
 * handling, phone-state listening, the WeChat SDK, payment, location, the room SDK and push
 * registration in that order. It then forwards activity results and new intents to SimpleSDK,
 * where login and share answers arrive, and unregisters the phone-state listener when it is
 * destroyed.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;

import com.seltedor.CrashHandler;
import com.seltedor.PhoneStateUtils;
import com.seltedor.UserPicture;
import com.seltedor.jwwsdk.JWWSDK;
import com.seltedor.simplesdk.SimpleSDK;
import com.seltedor.simplesdk.pay.SimpleSDKPay;
import com.seltedor.simplesdk.utils.LocationUtil;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: the engine runs the scripts, and this sets the SDKs they call going.
 */
public class AppActivity extends Cocos2dxActivity {

    private PhoneStateUtils phoneStateUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashHandler.getInstance().init(this);
        new UserPicture(this);
        // Kept in a field because onDestroy must unregister the same instance that was registered
        // here.
        phoneStateUtils = new PhoneStateUtils();
        phoneStateUtils.register(this);
        // The WeChat app id and secret come from string resources, so changing them needs no code
        // change.
        SimpleSDK.init(this, getString(R.string.wechat_app_id), getString(R.string.wechat_app_secret));
        SimpleSDKPay.init(this);
        // LocationUtil is initialised with the activity before startLocation is called.
        LocationUtil.init(this);
        LocationUtil.startLocation();
        // The room SDK id and sign key likewise come from string resources.
        JWWSDK.init(this, getString(R.string.zego_app_id), getString(R.string.zego_sign_key));
        SimpleSDK.registerXGPush(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The engine sees the result first; SimpleSDK then gets every result, whatever its request
        // code, and picks out its own.
        super.onActivityResult(requestCode, resultCode, data);
        SimpleSDK.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SimpleSDK.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy releases the listener while the activity is still a
        // valid context.
        phoneStateUtils.unregister(this);
        super.onDestroy();
    }
}

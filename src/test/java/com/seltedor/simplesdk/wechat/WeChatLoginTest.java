/*
 * Drives SimpleSDK.login for WeChat along its three paths. A kept token is answered at once, an
 * expired token with a live refresh token goes to the token server, and otherwise authorization
 * runs through WeChatLoginActivity. cache writes the kept values through DataManager and then
 * re-runs WeChatLogin.init so the login reads them. WeChat's answer is delivered to
 * WXEntryActivity through AppRunner.weChatAnswer, carrying the state read by reflection from
 * WeChatLogin. Results are recorded as "openid token" or "fail reason".
 */
package com.seltedor.simplesdk.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.seltedor.simplesdk.LoginListener;
import com.seltedor.simplesdk.SimpleSDK;
import com.seltedor.simplesdk.utils.DataManager;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppRunner;
import org.cocos2dx.javascript.wxapi.WXEntryActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.StandInServers;

/**
 * WeChat login as the game asks for it: cached token, refresh, or authorization through
 * WeChatLoginActivity and WeChat's answer to the entry activity, then the token server.
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest {

    private AppActivity activity;
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());

    private final LoginListener listener = new LoginListener() {
        // The openid and token are joined by a space, so tests compare whole results or split
        // them.
        public void onSuccess(Map<String, String> result) { results.add(result.get("wxopenid") + " " + result.get("wxtoken")); }
        public void onFail(String reason) { results.add("fail " + reason); }
    };

    @Before
    public void setUp() throws Exception {
        StandInServers.start();
        activity = AppRunner.start();
        // Every test starts with no refresh token and both expiries at 0, so the first login must
        // authorize.
        cache("", 0, 0);
    }

    @After
    public void tearDown() {
        // Restores the servers that the offline case turns off, so later tests reach the token
        // server.
        StandInServers.setAvailable(true);
    }

    /** Sets the kept refresh token and the token's and its expiry, and has the login read them again. */
    private void cache(String refreshToken, long expiresTime, long rtExpiresTime) throws Exception {
        DataManager data = DataManager.getInstance(activity);
        data.saveString(WeChatLogin.WechatDataKey.REFRESH_TOKEN, refreshToken);
        data.saveLong(WeChatLogin.WechatDataKey.EXSPIRES_TIME, expiresTime);
        data.saveLong(WeChatLogin.WechatDataKey.RT_EXSPIRES_TIME, rtExpiresTime);
        data.asyncCommit();
        // Waits until the refresh token and its expiry read back, so init does not run before the
        // asynchronous commit is visible and load the old values.
        AppRunner.waitUntil(() -> refreshToken.equals(data.getString(WeChatLogin.WechatDataKey.REFRESH_TOKEN, null))
                && data.getLong(WeChatLogin.WechatDataKey.RT_EXSPIRES_TIME, -1) == rtExpiresTime);
        WeChatLogin.init(activity, WeChatLogin.APP_ID, WeChatLogin.APP_SECRET);
    }

    private ActivityController<WeChatLoginActivity> loginThroughWeChat(Map<String, Object> params) {
        SimpleSDK.login(params, SimpleSDK.LoginType.WECHAT, listener);
        // No wait comes first: the start of WeChatLoginActivity must be pending as soon as login
        // returns.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WeChatLoginActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(WeChatLoginActivity.class, started).setup();
    }

    /** WeChat's answer: errCode, the code, and the state it was sent (the one issued, read as WeChat reads it). */
    private void weChatAnswers(int errCode, String code, String state) throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = state;
        resp.errStr = errCode == 0 ? null : "error " + errCode;
        Robolectric.buildActivity(WXEntryActivity.class, AppRunner.weChatAnswer(WXEntryActivity.class, resp)).create();
    }

    private static String issuedState() throws Exception {
        // authState is private and static. Reading it lets the answer carry back the state that
        // was issued, while "forged" tests a mismatch.
        Field state = WeChatLogin.class.getDeclaredField("authState");
        state.setAccessible(true);
        return (String) state.get(null);
    }

    private void waitForResults(int count) throws Exception {
        AppRunner.waitUntil(() -> results.size() >= count);
    }

    @Test
    public void authorizationGetsATokenThatIsKeptAndRefreshed() throws Exception {
        ActivityController<WeChatLoginActivity> login = loginThroughWeChat(null);
        assertTrue(WeChatLogin.isAuthing());
        // A fresh random code is used each time because the token server accepts a code only once.
        weChatAnswers(0, UUID.randomUUID().toString(), issuedState());
        waitForResults(1);
        // This matches the server's form: "o" plus hex digits for the openid, and base-32 digits
        // for the token.
        assertTrue(results.get(0), results.get(0).matches("o[0-9a-f]+ [0-9a-z]+"));
        assertTrue(login.get().isFinishing());

        SimpleSDK.login(null, null, listener);
        // Compared without a wait: with a valid kept token, even null params and a null type are
        // answered at once, with the same openid and token.
        assertEquals(results.get(0), results.get(1));

        DataManager data = DataManager.getInstance(activity);
        long now = System.currentTimeMillis() / 1000;
        // Keeps the refresh token, marks the token expired (0) and sets the refresh token to
        // expire a day (86400 s) ahead. Login must then refresh: the server keeps the openid but
        // issues a new access token, which 321 and 322 check.
        cache(data.getString(WeChatLogin.WechatDataKey.REFRESH_TOKEN, ""), 0, now + 86400);
        SimpleSDK.login(null, SimpleSDK.LoginType.WECHAT, listener);
        waitForResults(3);
        String openid = results.get(0).split(" ")[0];
        assertEquals(openid, results.get(2).split(" ")[0]);
        assertNotEquals(results.get(0), results.get(2));

        // The refresh token expired one second ago, so login goes back to authorization and starts
        // the activity without adding a result (still 3).
        cache(data.getString(WeChatLogin.WechatDataKey.REFRESH_TOKEN, ""), 0, now - 1);
        SimpleSDK.login(null, SimpleSDK.LoginType.WECHAT, listener);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WeChatLoginActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, results.size());
    }

    @Test
    public void authorizationFailuresAreReported() throws Exception {
        ActivityController<WeChatLoginActivity> login = loginThroughWeChat(null);
        // Resuming without any answer counts as the user cancelling.
        login.pause().resume(); // back from WeChat without an answer
        assertEquals(List.of("fail 取消微信授权"), results);

        loginThroughWeChat(Map.of(SimpleSDK.LoginParamKey.SWITCH_ACCOUNT, true));
        // A state other than the one issued is reported as a failed authorization, not as a
        // cancel.
        weChatAnswers(0, UUID.randomUUID().toString(), "forged");
        loginThroughWeChat(null);
        weChatAnswers(-2, null, issuedState());
        loginThroughWeChat(null);
        // -2 is reported as a cancel, while -1 passes errStr on as the reason.
        weChatAnswers(-1, null, issuedState());
        assertEquals(List.of("fail 取消微信授权", "fail 微信授权失败", "fail 取消微信授权", "fail error -1"), results);

        String code = UUID.randomUUID().toString();
        loginThroughWeChat(null);
        weChatAnswers(0, code, issuedState());
        waitForResults(5);
        // After a success, SWITCH_ACCOUNT makes login authorize again instead of answering from
        // the kept token; the token server's errmsg for the reused code becomes the reason.
        loginThroughWeChat(Map.of(SimpleSDK.LoginParamKey.SWITCH_ACCOUNT, true));
        weChatAnswers(0, code, issuedState()); // a code is good once
        waitForResults(6);
        assertEquals("fail invalid code", results.get(5));

        // Every server now answers 503 with no body. Login must report a network error and still
        // finish its activity.
        StandInServers.setAvailable(false);
        ActivityController<WeChatLoginActivity> offline = loginThroughWeChat(Map.of(SimpleSDK.LoginParamKey.SWITCH_ACCOUNT, true));
        weChatAnswers(0, UUID.randomUUID().toString(), issuedState());
        waitForResults(7);
        assertEquals("fail 网络错误", results.get(6));
        assertTrue(offline.get().isFinishing());
    }

    @Test
    public void rejectedRefreshTokenAsksForAuthorizationAgain() throws Exception {
        // A refresh token the server never issued, with a live refresh expiry and an expired
        // token. The refresh is rejected, and login falls back to authorization without reporting
        // a failure.
        cache("unknown-refresh-token", 0, System.currentTimeMillis() / 1000 + 86400);
        SimpleSDK.login(null, SimpleSDK.LoginType.WECHAT, listener);
        // Unlike the expired case, the start follows the server's answer, so the test waits for
        // it.
        AppRunner.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(WeChatLoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(results.isEmpty());
    }
}

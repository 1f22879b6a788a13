/*
 * Drives SimpleSDKPay.pay for every PayWay inside the app that AppRunner.start launches, and
 * records each listener callback as one string ("paid <order>" or "failed <order> <reason>"), so
 * the assertions check both the order and the text of the results. Ways that open
 * WeChatPayActivity go through payInActivity, and the test then plays the answer. For XQT that is
 * the local HTTPS gateway in StandInServers, for Heepay and SwiftPass it is runForResult on their
 * plugin's activity, and for NowPay nothing beyond idling the looper is needed. Each paid flag is
 * static, so tearDown resets all four.
 */
package com.seltedor.simplesdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.bramelio.plugin.api.BramelioPlugin;
import com.heepay.plugin.api.HeepayPlugin;
import com.seltedor.simplesdk.pay.SimpleSDKPay.PayWay;
import com.seltedor.simplesdk.pay.wechat.WeChatPayActivity;
import com.switfpass.pay.activity.PayPlugin;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppRunner;
import org.cocos2dx.javascript.wxapi.WXPayEntryActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInServers;

/**
 * Each pay way through SimpleSDKPay.pay after the app's start, with the result at the listener.
 * The pay services' stand-ins answer unpaid unless the test says paid.
 */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * The launcher activity; pay starts its activities from this one, so the tests read the
     * started intents from its shadow.
     */
    private AppActivity activity;
    /**
     * Synchronized so that a callback arriving on another thread can add to the list while
     * waitUntil polls its size.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());

    private final PayListener listener = new PayListener() {
        public void onSuccess(String orderId) { results.add("paid " + orderId); }
        // The reason follows a space, so an empty reason leaves a trailing space, as in "failed
        // hfb-false ".
        public void onFail(String orderId, String reason) { results.add("failed " + orderId + " " + reason); }
    };

    @Before
    public void setUp() throws Exception {
        // start returns at once when the servers are already running, so every test can call it.
        StandInServers.start();
        activity = AppRunner.start();
    }

    @After
    public void tearDown() {
        // Without these resets, a test that set paid would turn the unpaid cases of later tests
        // into paid ones.
        StandInServers.setPaid(false);
        HeepayPlugin.setPaid(false);
        PayPlugin.setPaid(false);
        BramelioPlugin.setPaid(false);
    }

    /** Pays, then opens the pay activity that the pay way starts. */
    private ActivityController<WeChatPayActivity> payInActivity(PayWay way, String orderId, String json) throws Exception {
        SimpleSDKPay.pay(way, orderId, json, listener);
        // The start can come only after queued main-thread messages run, so the looper is idled
        // until an intent is pending. getNextStartedActivity then removes it, so the next call
        // sees only a new start.
        AppRunner.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WeChatPayActivity.class.getName(), started.getComponent().getClassName());
        // setup() runs create, start and resume with the intent that pay built.
        return Robolectric.buildActivity(WeChatPayActivity.class, started).setup();
    }

    private void waitForResults(int count) throws Exception {
        // Results pile up over a whole test, so count is the total expected so far, not the number
        // of new ones.
        AppRunner.waitUntil(() -> results.size() >= count);
    }

    @Test
    public void badJsonIsAParameterErrorForEveryWay() {
        for (PayWay way : PayWay.values()) {
            // No wait follows, so each of the six failures must reach the listener before pay
            // returns. The expected list also shows that WECHAT words its reason differently from
            // the other five ways.
            SimpleSDKPay.pay(way, "o-" + way, "{not json", listener);
        }
        assertEquals(List.of("failed o-ALIPAY 充值参数错误", "failed o-WECHAT 参数有误", "failed o-XQTPAY 充值参数错误",
                "failed o-HEEPAY 充值参数错误", "failed o-WFTPAY 充值参数错误", "failed o-NOWPAY_WECHAT 充值参数错误"), results);
    }

    @Test
    public void weChatPayAnswerComesBackThroughTheEntryActivity() {
        String json = "{\"appid\":\"wx1234567890abcdef\",\"partnerid\":\"1900000109\",\"noncestr\":\"n\","
                + "\"prepayid\":\"wx201410272009395522657a690389285100\",\"timestamp\":\"1412000000\",\"sign\":\"s\"}";
        // errCode 0 must be reported as paid, and -2 as failed with errStr as the reason.
        for (int errCode : new int[]{0, -2}) {
            SimpleSDKPay.pay(PayWay.WECHAT, "wx-order", json, listener);
            PayResp resp = new PayResp();
            resp.errCode = errCode;
            resp.errStr = errCode == 0 ? null : "用户取消";
            // weChatAnswer builds the intent through the WeChat SDK's send call. Creating the
            // entry activity alone must therefore deliver the answer and finish it.
            Activity entry = Robolectric.buildActivity(WXPayEntryActivity.class,
                    AppRunner.weChatAnswer(WXPayEntryActivity.class, resp)).create().get();
            assertTrue(entry.isFinishing());
        }
        assertEquals(List.of("paid wx-order", "failed wx-order 用户取消"), results);
    }

    @Test
    public void alipayAnswerIsParsedAndReported() throws Exception {
        // The listener gets the JSON's order_id ("ali-1"), not the orderId argument "ali". Only
        // the failure prefix is checked, so the reason is left open.
        SimpleSDKPay.pay(PayWay.ALIPAY, "ali", "{\"order_info\":\"app_id=2021000000000000&biz_content=%7B%7D\",\"order_id\":\"ali-1\"}", listener);
        waitForResults(1);
        assertTrue(results.get(0), results.get(0).startsWith("failed ali-1"));
    }

    /**
     * The three %s are the order id, sign2 and query_sign. Tests leave the second or the third
     * empty to make placing the order or querying it fail.
     */
    private static final String XQT_ORDER = "{\"order\":\"%s\",\"amount\":6,\"orderName\":\"coins\",\"orderDetail\":\"60 coins\","
            + "\"sign2\":\"%s\",\"notify_url\":\"http://pay-notify.example/xqt\",\"consumer_id\":\"1001\",\"query_sign\":\"%s\"}";

    @Test
    public void xqtPayOpensWeChatThenQueriesTheResult() throws Exception {
        for (boolean paid : new boolean[]{false, true}) {
            StandInServers.setPaid(paid);
            String order = "xqt-" + paid;
            ActivityController<WeChatPayActivity> pay = payInActivity(PayWay.XQTPAY, order, String.format(XQT_ORDER, order, "s", "q"));
            AppRunner.waitUntil(() -> shadowOf(pay.get()).peekNextStartedActivity() != null);
            // payOrder puts the order id into this URL, so it shows which order reached the
            // gateway.
            assertEquals("weixin://wxpay/bizpayurl?pr=" + order, shadowOf(pay.get()).getNextStartedActivity().getDataString());
            pay.pause().resume(); // back from WeChat
            // The unpaid run gives the first result and the paid run the second.
            waitForResults(paid ? 2 : 1);
            assertTrue(pay.get().isFinishing());
        }
        assertEquals(List.of("failed xqt-false 支付失败", "paid xqt-true"), results);

        // With sign2 empty, the failure comes before WeChat is opened, so the test waits only for
        // the third result.
        payInActivity(PayWay.XQTPAY, "xqt-bad", String.format(XQT_ORDER, "xqt-bad", "", "q"));
        waitForResults(3);
        // With query_sign empty, the order is placed and WeChat is opened, but the query made
        // after resuming fails.
        ActivityController<WeChatPayActivity> pay = payInActivity(PayWay.XQTPAY, "xqt-q", String.format(XQT_ORDER, "xqt-q", "s", ""));
        AppRunner.waitUntil(() -> shadowOf(pay.get()).peekNextStartedActivity() != null);
        pay.pause().resume();
        waitForResults(4);
        assertEquals(List.of("failed xqt-bad 下单失败", "failed xqt-q 查询失败"), results.subList(2, 4));
    }

    @Test
    public void heepayAnswerIsReported() throws Exception {
        for (boolean paid : new boolean[]{false, true}) {
            HeepayPlugin.setPaid(paid);
            ActivityController<WeChatPayActivity> pay = payInActivity(PayWay.HEEPAY, "hfb",
                    "{\"order\":\"hfb-" + paid + "\",\"token_id\":\"t\",\"agent_id\":\"1664502\"}");
            // Creates the plugin activity that WeChatPayActivity started for a result, and hands
            // its result back, which must lead to a report and to finishing.
            AppRunner.runForResult(pay.get());
            assertTrue(pay.get().isFinishing());
        }
        // An unpaid Heepay answer is reported with an empty reason.
        assertEquals(List.of("failed hfb-false ", "paid hfb-true"), results);
    }

    @Test
    public void swiftPassAnswerIsReported() throws Exception {
        for (boolean paid : new boolean[]{false, true}) {
            PayPlugin.setPaid(paid);
            ActivityController<WeChatPayActivity> pay = payInActivity(PayWay.WFTPAY, "wft",
                    "{\"order\":\"wft-" + paid + "\",\"token_id\":\"t\"}");
            AppRunner.runForResult(pay.get());
            assertTrue(pay.get().isFinishing());
        }
        assertEquals(List.of("failed wft-false fail", "paid wft-true"), results);
    }

    @Test
    public void nowPayAnswerReachesTheListener() throws Exception {
        for (boolean paid : new boolean[]{false, true}) {
            BramelioPlugin.setPaid(paid);
            // Nothing is run by hand here: idling the looper inside waitForResults is enough for
            // NowPay's answer to arrive.
            ActivityController<WeChatPayActivity> pay = payInActivity(PayWay.NOWPAY_WECHAT, "now-" + paid, "{\"payString\":\"p=1\"}");
            waitForResults(paid ? 2 : 1);
            assertTrue(pay.get().isFinishing());
        }
        assertEquals(List.of("failed now-false 用户取消", "paid now-true"), results);
    }
}

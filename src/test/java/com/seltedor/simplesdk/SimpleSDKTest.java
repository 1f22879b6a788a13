/*
 * Runs SimpleSDK's entry points against a started app with external storage mounted, a recent GPS
 * fix and a DeviceGeocoder shadow that returns the addresses the test sets. Share, location and
 * network results arrive through listeners into one synchronized list, partly from other threads,
 * so tests wait for a count of results before asserting their order. Share answers come back the
 * way each SDK delivers them: WeChat through its entry activity, Weibo through its share screen's
 * activity result, and QQ through the game activity's result.
 */
package com.seltedor.simplesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import com.seltedor.simplesdk.bean.ShareParams;
import com.seltedor.simplesdk.utils.GdLocation;
import com.seltedor.simplesdk.utils.LocationUtil;
import com.seltedor.simplesdk.utils.SDKNetworkUtils;
import com.sina.weibo.sdk.share.ShareTransActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.tauth.Tencent;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppRunner;
import org.cocos2dx.javascript.wxapi.WXEntryActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import standin.DeviceGeocoder;
import standin.StandInServers;

/**
 * SimpleSDK's calls as the game makes them after the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class SimpleSDKTest {

    private Application app;
    private AppActivity activity;
    /**
     * Listeners may add to this list from worker threads while the test reads it, hence the
     * synchronized list.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Prefixes each share outcome with ok or fail, so one list holds both kinds in order.
     */
    private final ShareListener shareListener = new ShareListener() {
        public void onSuccess(String result) { results.add("ok " + result); }
        public void onFail(String reason) { results.add("fail " + reason); }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandInServers.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A GPS fix stamped with the current time serves as the last known location; its longitude
        // and latitude are what the location tests expect back.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.908);
        here.setLongitude(116.397);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The single address that the geocoder returns; its first address line is what getAddrStr
        // reports.
        Address address = new Address(Locale.CHINA);
        address.setAdminArea("北京市");
        address.setLocality("北京市");
        address.setSubLocality("东城区");
        address.setAddressLine(0, "北京市东城区东长安街");
        DeviceGeocoder.setAddresses(List.of(address));
        // Robolectric's package manager doesn't load the manifest's icon: hand it over as Android does
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                app.getDrawable(org.cocos2dx.javascript.R.drawable.icon));
        // Started after the location, geocoder and icon are set, so anything the start-up reads
        // already sees them.
        activity = AppRunner.start();
    }

    @After
    public void tearDown() {
        // Restores the IP service that publicIpComesFromTheIpServiceAndIsKept switches off.
        StandInServers.setAvailable(true);
    }

    private void waitForResults(int count) throws Exception {
        AppRunner.waitUntil(() -> results.size() >= count);
    }

    /**
     * Writes a PNG of the given size to share.png and returns its path; every call overwrites the
     * same file.
     */
    private String image(int width, int height) throws Exception {
        File file = new File(app.getFilesDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void weChatShareReportsWhatStopsIt() throws Exception {
        // The checks fail in this order: null params, an empty image path, a missing image file
        // and an empty URL.
        SimpleSDK.share(activity, null, shareListener);
        SimpleSDK.share(activity, new ShareParams(1, 1, null, null, null, ""), shareListener);
        // Waiting after each call keeps the results in call order, since answers may come from
        // another thread.
        waitForResults(2);
        SimpleSDK.share(activity, new ShareParams(1, 2, null, null, null, "/no/such.png"), shareListener);
        waitForResults(3);
        SimpleSDK.share(activity, new ShareParams(2, 1, "title", "desc", "", null), shareListener);
        waitForResults(4);
        // Valid shares all get the answer that WeChat is missing or too old, since no WeChat app
        // is installed under Robolectric.
        SimpleSDK.share(activity, new ShareParams(1, 2, null, null, null, image(400, 200)), shareListener);
        waitForResults(5);
        SimpleSDK.share(activity, new ShareParams(2, 1, "title", "desc", "https://game.example", null), shareListener);
        waitForResults(6);
        // The icon becomes an adaptive icon with a sized foreground, so the web-page share is also
        // tried with an icon that isn't a bitmap drawable.
        GradientDrawable foreground = new GradientDrawable();
        foreground.setSize(108, 108);
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                new AdaptiveIconDrawable(new ColorDrawable(Color.WHITE), foreground));
        SimpleSDK.share(activity, new ShareParams(2, 1, "title", "desc", "https://game.example", null), shareListener);
        waitForResults(7);
        assertEquals(List.of("fail ShareParams不能为null", "fail 图片地址为空", "fail 图片地址错误", "fail url不能为空",
                "fail 微信未安装或版本过低", "fail 微信未安装或版本过低", "fail 微信未安装或版本过低"), results);
    }

    @Test
    public void weChatShareAnswerReachesTheListener() throws Exception {
        // With an app ID registered, a web-page share reports once, and the listener stays
        // registered for the answer below.
        SimpleSDK.initWechatSDK("wx1234567890abcdef");
        SimpleSDK.share(activity, new ShareParams(2, 2, "title", "desc", "https://game.example", null), shareListener);
        waitForResults(1);
        results.clear();
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = 0;
        // Builds the intent that WeChat would send to the entry activity with errCode 0; creating
        // the activity hands the answer on, and it reaches the listener as success.
        Intent answer = AppRunner.weChatAnswer(WXEntryActivity.class, resp);
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).create().get();
        assertEquals(List.of("ok success"), results);
        // The entry activity finishes once it has passed the answer on.
        assertTrue(entry.isFinishing());
    }

    @Test
    public void weiboShareAnswerComesBackAsTheShareScreensResult() throws Exception {
        // An image share with an empty path fails with the bad-address message before the Weibo
        // share that follows.
        SimpleSDK.share(activity, new ShareParams(1, 3, null, null, null, ""), shareListener);
        shareThroughWeiboScreen(true);
        assertEquals(List.of("fail 图片地址错误", "ok success"), results);
    }

    @Test
    public void weiboShareScreenLeftWithBackIsReportedCancelled() throws Exception {
        shareThroughWeiboScreen(false);
        assertEquals(List.of("fail 取消微博分享"), results);
    }

    /**
     * Shares a web page to Weibo: runs the SDK's share screen, answers for its web page (shared,
     * or left with back), and hands the screen's result back to the game activity. The SDK takes
     * one share in 5 s.
     */
    private void shareThroughWeiboScreen(boolean shared) throws Exception {
        SimpleSDK.initWeiboSDK("123456");
        // the screen signs its request with the app's signing certificate, which an installed app has
        PackageInfo installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        installed.signatures = new Signature[]{new Signature("0123456789abcdef")};
        shadowOf(app.getPackageManager()).installPackage(installed);
        // A web-page share to Weibo starts the SDK's ShareTransActivity from the game activity for
        // a result.
        SimpleSDK.share(activity, new ShareParams(2, 3, "title", "desc", "https://game.example", null), shareListener);
        ShadowActivity.IntentForResult share = AppRunner.startedForResult(activity);
        assertEquals(ShareTransActivity.class.getName(), share.intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(ShareTransActivity.class, share.intent).setup().get();
        // The share screen in turn starts its web page for a result, which the test answers.
        ShadowActivity.IntentForResult web = AppRunner.startedForResult(screen);
        if (shared) {
            // A success copies the request's extras back and adds the Weibo error code 0.
            shadowOf(screen).receiveResult(web.intent, Activity.RESULT_OK,
                    new Intent().putExtras(web.intent.getExtras()).putExtra("_weibo_resp_errcode", 0));
        } else {
            shadowOf(screen).receiveResult(web.intent, Activity.RESULT_CANCELED, null);
        }
        // the screen answers 100 ms later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The screen finishes once it has a result, and the test delivers that result to the game
        // activity, which passes it on to the listener.
        assertTrue(screen.isFinishing());
        shadowOf(activity).receiveResult(share.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void qqShareOpensQqAndItsAnswerComesBackThroughTheActivity() throws Exception {
        // Registers the QQ app ID; an image share then opens QQ's package with the local image
        // path, which must be an existing file.
        SimpleSDK.initQQSDK("1101234567");
        SimpleSDK.share(activity, new ShareParams(1, 5, null, null, null, image(50, 50)), shareListener);
        ShadowActivity.IntentForResult qq = AppRunner.startedForResult(activity);
        assertEquals(Tencent.QQ_PACKAGE, qq.intent.getPackage());
        assertTrue(new File(qq.intent.getStringExtra("imageLocalUrl")).isFile());
        shadowOf(activity).receiveResult(qq.intent, Activity.RESULT_OK,
                new Intent().putExtra(Tencent.KEY_RESPONSE, "{\"ret\":0}"));

        // With an empty description, the summary falls back to the title.
        SimpleSDK.share(activity, new ShareParams(2, 4, "title", "", "https://game.example", null), shareListener);
        qq = AppRunner.startedForResult(activity);
        assertEquals("title", qq.intent.getStringExtra("summary"));
        // Cancelling in QQ is reported as fail cancel.
        shadowOf(activity).receiveResult(qq.intent, Activity.RESULT_CANCELED, null);

        // An empty title fails before QQ opens, so the test only waits for its answer.
        SimpleSDK.share(activity, new ShareParams(2, 4, "", "desc", "https://game.example", null), shareListener);
        waitForResults(3);
        assertEquals(List.of("ok ", "fail cancel", "fail title不能为空"), results);
    }

    @Test
    public void clipboardCopiesAndPastesText() {
        SimpleSDK.copyToClipboard(activity, "room 42");
        assertEquals("已复制到粘贴板", ShadowToast.getTextOfLatestToast());
        // Copying an empty string leaves the clipboard as it was, so paste still returns room 42.
        SimpleSDK.copyToClipboard(activity, "");
        assertEquals("room 42", SimpleSDK.pasteFromClipboard(activity));
        // A null context returns null instead of reading the clipboard.
        assertNull(SimpleSDK.pasteFromClipboard(null));
    }

    @Test
    public void locationReachesTheGame() throws Exception {
        // Runs the main-looper work queued during start-up before the location is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Longitude comes first: 116.397, then 39.908, joined by a comma.
        assertEquals("116.397,39.908", SimpleSDK.getLongitudeLatitude());
        assertEquals("北京市东城区东长安街", LocationUtil.getAddrStr());
        // With a fix already held, the listener is answered before the call returns, since results
        // is read straight after it.
        SimpleSDK.getLongitudeLatitude(new LocationUtil.GetLocationListener() {
            public void onSuccess(String res) { results.add(res); }
            public void onFail(String errMsg) { results.add(errMsg); }
        });
        assertEquals(List.of("116.397,39.908"), results);

        // The two points are about 1,068 km apart, so the window of 1,060 to 1,075 km checks the
        // scale and unit (metres) without fixing the earth model.
        double distance = SimpleSDK.calculateLineDistance(39.908, 116.397, 31.230, 121.473);
        assertTrue(distance + " m", distance > 1.06e6 && distance < 1.075e6);
    }

    @Test
    public void locationWithoutAPlaceFails() throws Exception {
        // With no address for the fix, a fresh location request fails with 定位失败 and clears the
        // coordinates, which then read as a lone comma.
        DeviceGeocoder.setAddresses(new ArrayList<Address>());
        SimpleSDK.getLongitudeLatitude(new LocationUtil.GetLocationListener() {
            public void onSuccess(String res) { }
            public void onFail(String errMsg) { results.add(errMsg); }
        });
        LocationUtil.startLocation();
        waitForResults(1);
        assertEquals("定位失败", results.get(0));
        assertEquals(",", SimpleSDK.getLongitudeLatitude());
    }

    @Test
    public void locationStoppedBeforeItsAnswerReportsNothing() throws Exception {
        SimpleSDK.getLongitudeLatitude(new LocationUtil.GetLocationListener() {
            public void onSuccess(String res) { results.add(res); }
            public void onFail(String errMsg) { results.add(errMsg); }
        });
        // Drops any answer that the registration gave at once, so only the stopped request is
        // observed.
        results.clear();
        LocationUtil.startLocation();
        // Stopping before the looper runs means that the pending answer is never delivered.
        LocationUtil.stopLocation();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }

    @Test
    public void amapLocationRunsAndMeasuresDistance() throws Exception {
        GdLocation.init(activity);
        GdLocation.get().startLocation();
        // Only the distance is asserted; starting, asking and stopping need only run without
        // throwing.
        GdLocation.get().getLongitudeLatitude(new GdLocation.GetLocationListener() {
            public void onSuccess(String res) { results.add(res); }
            public void onFail(String errMsg) { results.add(errMsg); }
        });
        GdLocation.get().stopLocation();
        float distance = GdLocation.calculateLineDistance(39.908, 116.397, 31.230, 121.473);
        assertTrue(distance + " m", distance > 1.06e6 && distance < 1.075e6);
    }

    @Test
    public void deviceIdProgressAndToast() {
        // The device ID is non-empty and the same on each call.
        String id = SimpleSDK.getDeviceID(app);
        assertFalse(id.isEmpty());
        assertEquals(id, SimpleSDK.getDeviceID(app));

        // The cancel listener is called when the dialog is cancelled, once the main looper runs.
        SimpleSDK.showProgress(activity, "加载中", dialog -> results.add("cancelled"));
        ProgressDialog dialog = (ProgressDialog) ShadowProgressDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("加载中", shadowOf(dialog).getTitle());
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancelled"), results);
        // A null listener is accepted, and closeProgress dismisses the dialog shown last.
        SimpleSDK.showProgress(activity, "again", null);
        SimpleSDK.closeProgress();
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());

        // The toast is posted to the main looper, so it appears only after idling.
        SimpleSDK.showToast("hello");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushRegistrationIsAnswered() {
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("xgTPush");
        // The last push-registration log line must end in a 32-character lowercase hex token.
        assertTrue(logs.get(logs.size() - 1).msg.matches("信鸽注册成功，设备token为：[0-9a-f]{32}"));
    }

    @Test
    public void publicIpComesFromTheIpServiceAndIsKept() throws Exception {
        // The public IP arrives through the callback, and the IP service answers 127.0.0.1.
        SDKNetworkUtils.getIP(results::add);
        waitForResults(1);
        assertEquals("127.0.0.1", results.get(0));
        StandInServers.setAvailable(false);
        // With the service down, getIP still returns the kept address at once, while the callback
        // receives an empty string.
        assertEquals("127.0.0.1", SDKNetworkUtils.getIP(results::add));
        waitForResults(2);
        assertEquals("", results.get(1));
    }
}

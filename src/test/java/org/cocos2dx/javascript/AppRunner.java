package org.cocos2dx.javascript;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

/**
 * Starts the app as Android does, and plays the other side where a test needs it: the main
 * thread's turns, WeChat's answers and a started activity's result.
 */
public final class AppRunner {

    private AppRunner() {
    }

    private static ActivityController<? extends Activity> started;

    /** The manifest's launcher activity, created and resumed. */
    public static AppActivity start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        started = Robolectric.buildActivity(activityClass(launch), launch).setup();
        return (AppActivity) started.get();
    }

    /** Hands a new intent to the started activity, as Android does for a singleTop activity. */
    public static void newIntent(Intent intent) {
        started.newIntent(intent);
    }

    /** Runs the main thread's messages until the condition holds; fails after 10 s. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met within 10 s");
    }

    /** Waits until caller has started an activity for a result, and gives that start. */
    public static ShadowActivity.IntentForResult startedForResult(Activity caller) throws Exception {
        waitUntil(() -> shadowOf(caller).peekNextStartedActivityForResult() != null);
        return shadowOf(caller).getNextStartedActivityForResult();
    }

    /** The intent by which WeChat hands resp to the app's entry activity (entryClass). */
    public static Intent weChatAnswer(Class<? extends Activity> entryClass, BaseResp resp) {
        Context app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entryClass.getName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the activity that caller started for a result, and hands its result back to caller. */
    public static void runForResult(Activity caller) {
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(caller).getNextStartedActivityForResult();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                activityClass(started.intent), started.intent).create();
        Activity callee = controller.get();
        shadowOf(caller).receiveResult(started.intent, shadowOf(callee).getResultCode(),
                shadowOf(callee).getResultIntent());
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}

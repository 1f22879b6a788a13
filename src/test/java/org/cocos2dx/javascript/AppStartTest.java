/*
 * Starts the app through AppRunner.start, as Android would from its manifest. It prints, then
 * asserts, the state the start leaves: the application class, ContextInitializer holding the
 * application's base context, the launcher activity class, CrashHandler as the default
 * uncaught-exception handler, UserPicture registered with Cocos2dxHelper for activity results, and
 * an initialised Zego live room. The prints come before the asserts, so the output shows each
 * value even when an assert then fails.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.seltedor.CrashHandler;
import com.seltedor.UserPicture;
import com.seltedor.jwwsdk.zego.ZegoApiManager;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import startup.context.ContextInitializer;

/**
 * Starts the app as Android does: the manifest's application, then its launcher activity.
 * The README's start command runs this test and shows what it prints.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherActivityStartsTheSdks() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Activity activity = AppRunner.start();

        System.out.println("application: " + app.getClass().getName());
        System.out.println("launcher activity: " + activity.getClass().getName());
        System.out.println("crash handler: " + Thread.getDefaultUncaughtExceptionHandler().getClass().getName());
        System.out.println("picture helper registered: " + Cocos2dxHelper.getOnActivityResultListeners().contains(UserPicture.getInstance()));
        System.out.println("live room initialised: " + ZegoApiManager.getInstance().getZegoLiveRoom().isInited());

        assertEquals(JwwApplication.class, app.getClass());
        // assertSame checks identity: the initializer must hold the base context itself, not the
        // application that wraps it.
        assertSame(((ContextWrapper) app).getBaseContext(), ContextInitializer.getContext());
        assertEquals(AppActivity.class, activity.getClass());
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(Cocos2dxHelper.getOnActivityResultListeners().contains(UserPicture.getInstance()));
        assertTrue(ZegoApiManager.getInstance().getZegoLiveRoom().isInited());
    }
}

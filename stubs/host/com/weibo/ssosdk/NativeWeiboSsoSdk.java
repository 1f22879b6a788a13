/*
 * Stand-in for the device side of the served Weibo SDK's visitor sign-in: its native library
 * (libsharewind, built for Android devices only) and Weibo's visitor-login server (a sign-in
 * service, not rebuilt here). Installed as a Robolectric shadow (robolectric.properties): the
 * library is not loaded, no upload threads start, and visitor login answers at once with an id
 * made for this install, so that the SDK's registration completes.
 */
package com.weibo.ssosdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.UUID;

@Implements(WeiboSsoSdk.class)
public class NativeWeiboSsoSdk {

    private static final String AID = UUID.randomUUID().toString().replace("-", "");

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void visitorLogin(VisitorLoginListener listener) throws Exception {
        WeiboSsoSdk.VisitorLoginInfo info = new WeiboSsoSdk.VisitorLoginInfo();
        Field aid = WeiboSsoSdk.VisitorLoginInfo.class.getDeclaredField("mAid");
        aid.setAccessible(true);
        aid.set(info, AID);
        listener.handler(info);
    }
}

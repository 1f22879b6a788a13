/*
 * Stand-in for the XG push SDK (not served; the push service is not rebuilt here): registration
 * answers with this install's device token, made once and kept in the app's preferences.
 */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {

    static boolean otherPush = true;
    static boolean debug;

    public static void enableOtherPush(Context context, boolean enable) {
        otherPush = enable;
    }

    public static void enableDebug(Context context, boolean enable) {
        debug = enable;
    }
}

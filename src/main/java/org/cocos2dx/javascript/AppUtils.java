/*
 * Static helpers that convert between dp and pixels using the display density, and read the screen
 * size from the default display. Both conversions round to nearest by adding 0.5 before
 * truncating, and fall back to the raw value cast to int if the density lookup throws.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class AppUtils {
    public static int dp2px(Context context, float f) {
        int val;
        try {
            // Example: density 2.75 and f = 10 gives 27.5 + 0.5 = 28.0, returned as 28.
            val = (int) ((context.getResources().getDisplayMetrics().density * f) + 0.5f);
        } catch (Exception e) {
            val = (int) f;
        }
        return val;
    }

    /**
     * 获取手机屏幕的高度
     */
    public static int getPhoneHeightPixels(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager the new metrics are never filled, so their unset height is
        // returned.
        if (w != null) {
            w.getDefaultDisplay().getMetrics(dm);
        }
        return dm.heightPixels;
    }


    public static int getPhoneWidthPixels(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (w != null) {
            w.getDefaultDisplay().getMetrics(dm);
        }
        return dm.widthPixels;
    }


    public static int px2dp(Context context, float f) {
        int val;
        try {
            // Example: 28 px at density 2.75 gives 10.18 + 0.5, truncated to 10.
            val = (int) ((f / context.getResources().getDisplayMetrics().density) + 0.5f);
        } catch (Exception e) {
            val = (int) f;
        }
        return val;
    }

}

/*
 * Stand-in for Baidu's location SDK (not served): it hands on to Android's LocationManager and
 * Geocoder, and gives their answers in Baidu's form.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    /** Android's location classes need no key or set-up. */
    public static void initialize(Context context) {
    }
}

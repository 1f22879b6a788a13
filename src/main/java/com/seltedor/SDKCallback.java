package com.seltedor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import startup.context.ContextInitializer;

/**
 * The bridge back to the game: the callback ids the game registers, and the native call that
 * hands a result to the script function with that id.
 */
public class SDKCallback {

    /** Script callback for battery changes, 0 while none is registered. */
    public static long lkOnBatteryChangedID = 0;
    /** Script callback for network changes, 0 while none is registered. */
    public static long lkOnDataConnectionChangedID = 0;

    /**
     * Hands a result to the script function registered under callbackId. Each slot i has the
     * type types[i] (PlatformCallResult.TypeNil, TypeString or TypeDouble) and its value in
     * doubles[i] or strings[i]. removeCallback releases a one-shot callback after the call.
     */
    public static native void nativePlatformCallback(long callbackId, boolean removeCallback, int callType,
                                                     int[] types, double[] doubles, String[] strings);

    /**
     * The app's own writable folder, where crash reports are kept.
     */
    public static String getWritableFolder() {
        return ContextInitializer.getContext().getFilesDir().getAbsolutePath();
    }

    /**
     * Reports the active network to the game: its type name ("WIFI", "MOBILE", ...) or "NONE",
     * and whether it is connected.
     */
    public static void notifyDataConnectionChanged() {
        ConnectivityManager cm = (ConnectivityManager) ContextInitializer.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        int types[] = new int[]{PlatformCallResult.TypeString, PlatformCallResult.TypeDouble,
                PlatformCallResult.TypeNil, PlatformCallResult.TypeNil, PlatformCallResult.TypeNil};
        double doubles[] = new double[types.length];
        String strings[] = new String[types.length];
        strings[0] = info == null ? "NONE" : info.getTypeName();
        doubles[1] = info != null && info.isConnected() ? 1 : 0;
        nativePlatformCallback(lkOnDataConnectionChangedID, false, PlatformCallResult.CallTypeHasCallback,
                types, doubles, strings);
    }
}

/*
 * Broadcast receiver that passes battery and connectivity changes from Android to native code.
 * register subscribes it on an activity to battery-changed and connectivity-change broadcasts, and
 * unregister must later be called on that same activity. onReceive turns each intent into a call
 * to onBatteryChanged or onDataConnectionChanged. Both queue their work with queueEvent on the
 * Cocos2dxGLSurfaceView instance, and they call SDKCallback only if the matching callback id is
 * non-zero.
 */
package com.seltedor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class PhoneStateUtils extends BroadcastReceiver {
    public static void onBatteryChanged(final int level, final boolean bIsCharging) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override public void run() {
                // The id is checked when the queued task runs, not when it is queued, so an id
                // cleared in between suppresses the call.
                if (SDKCallback.lkOnBatteryChangedID != 0) {
                    // Five result slots: the battery percent and the charging flag as doubles, and
                    // the rest nil. The string array is left all null.
                    final int nPlatformResultParamTypes[] = new int[]{
                        PlatformCallResult.TypeDouble,
                        PlatformCallResult.TypeDouble,
                        PlatformCallResult.TypeNil,
                        PlatformCallResult.TypeNil,
                        PlatformCallResult.TypeNil};
                    final double nPlatformResultParamDoubles[] = new double[nPlatformResultParamTypes.length];
                    final String nPlatformResultParamStrings[] = new String[nPlatformResultParamTypes.length];
                    nPlatformResultParamDoubles[0] = level;
                    nPlatformResultParamDoubles[1] = bIsCharging ? 1 : 0;
                    SDKCallback.nativePlatformCallback(SDKCallback.lkOnBatteryChangedID,
                                                       false,
                                                       PlatformCallResult.CallTypeHasCallback,
                                                       nPlatformResultParamTypes,
                                                       nPlatformResultParamDoubles,
                                                       nPlatformResultParamStrings);
                }
            }
        });
    }

    public static void onDataConnectionChanged() {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override public void run() {
                if (SDKCallback.lkOnDataConnectionChangedID != 0) {
                    SDKCallback.notifyDataConnectionChanged();
                }
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            // Converts the raw level into a percent with integer division. For example, level 45
            // on scale 50 gives 45*100/50 = 90.
            int level = intent.getIntExtra("level", 0) * 100 / intent.getIntExtra("scale", 0);
            int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
            // Only the charging status counts. Any other status, full included, reports false.
            boolean isCharging = BatteryManager.BATTERY_STATUS_CHARGING == status;
            onBatteryChanged(level, isCharging);
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            onDataConnectionChanged();
        }
    }

    public void register(Activity activity) {
        IntentFilter pIntentFilter = new IntentFilter();
        pIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        pIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering normally delivers the
        // current battery state right away.
        activity.registerReceiver(this, pIntentFilter);
    }

    public void unregister(Activity activity) {
        activity.unregisterReceiver(this);
    }
}

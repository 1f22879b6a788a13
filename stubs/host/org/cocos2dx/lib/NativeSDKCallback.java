/*
 * Stand-in for the engine's native side of SDKCallback.nativePlatformCallback (the engine and the
 * game's scripts are the host and are not rebuilt here). Every Robolectric run installs it as a
 * shadow (robolectric.properties); it keeps each call, in order, as the script would receive it.
 */
package org.cocos2dx.lib;

import com.seltedor.SDKCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(SDKCallback.class)
public class NativeSDKCallback {

    /** One call that reached the game. */
    public static class Call {
        public final long callbackId;
        public final boolean removeCallback;
        public final int callType;
        public final int[] types;
        public final double[] doubles;
        public final String[] strings;
        public final String thread;

        Call(long callbackId, boolean removeCallback, int callType, int[] types, double[] doubles, String[] strings) {
            this.callbackId = callbackId;
            this.removeCallback = removeCallback;
            this.callType = callType;
            this.types = types.clone();
            this.doubles = doubles.clone();
            this.strings = strings.clone();
            this.thread = Thread.currentThread().getName();
        }

        @Override
        public String toString() {
            return "Call{" + callbackId + ", " + Arrays.toString(doubles) + ", " + Arrays.toString(strings) + "}";
        }
    }

    private static final LinkedBlockingQueue<Call> calls = new LinkedBlockingQueue<Call>();

    @Implementation
    protected static void nativePlatformCallback(long callbackId, boolean removeCallback, int callType,
                                                 int[] types, double[] doubles, String[] strings) {
        calls.add(new Call(callbackId, removeCallback, callType, types, doubles, strings));
    }

    /** The next call that reached the game, or null when none comes within the time. */
    public static Call next(long timeoutMillis) throws InterruptedException {
        return calls.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public static void clear() {
        calls.clear();
    }
}

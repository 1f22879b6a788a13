/*
 * Small static helpers for the SDK code: a stable device id, folder creation, a file copy and
 * bitmap-to-PNG conversion. Only getDeviceID keeps state, a generated id in the app's private
 * preferences.
 */
package com.seltedor.simplesdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class Util {
    private static final String TAG = "Util";

    /**
     * The device's ANDROID_ID; where it has none, an id made once and kept in the app's preferences.
     */
    public static String getDeviceID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        // The fallback id is stored under "device_id" in this private preference file, so later
        // calls return the same UUID until the app's data is cleared.
        SharedPreferences prefs = context.getSharedPreferences("SimpleSDKDevice", Context.MODE_PRIVATE);
        id = prefs.getString("device_id", "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            // apply writes in the background, but the value is already in the in-memory
            // preferences, so an immediate second call sees it.
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /**
     * Makes the folder and its parents; true when it exists afterwards.
     */
    public static boolean createDir(String path) {
        File dir = new File(path);
        // Checking isDirectory first makes an existing folder count as success, because mkdirs
        // returns false when it has nothing to create; a plain file at the path gives false.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Streams the file in 4 KB blocks and returns true when all of it was written; any exception,
     * such as a missing source, is logged and gives false, and the target may then hold whatever
     * was written before the failure.
     */
    public static boolean copyFile(String from, String to) {
        try {
            InputStream in = new FileInputStream(from);
            OutputStream out = new FileOutputStream(to);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            in.close();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "copyFile " + from + " -> " + to, e);
            return false;
        }
    }

    /**
     * PNG bytes of the bitmap; with needRecycle the bitmap is recycled afterwards.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the bytes.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            // Recycling happens only after compress has written every byte into output, so the
            // result stays valid; the caller must not touch the bitmap afterwards.
            bmp.recycle();
        }
        return output.toByteArray();
    }
}

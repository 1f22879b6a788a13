package com.seltedor.simplesdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Lazy singleton without synchronization; the first caller's application context is kept.
 * saveString and saveLong only stage values in the shared editor, and getString and getLong do not
 * see them until asyncCommit has committed.
 */
public class DataManager {
    private static String FILE_NAME = "SimpleSDKData";

    private static DataManager instance;
    private Context context;
    private SharedPreferences spf;
    private SharedPreferences.Editor editor;
    private static String TAG = "DataManager";

    public static DataManager getInstance(Context context) {
        if (instance == null) {
            instance = new DataManager(context);
        }
        return instance;
    }

    private DataManager(Context context) {
        this.context = context.getApplicationContext();
        spf = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        editor = spf.edit();
        // 写入一个占位值以预加载SharedPreferences
        saveString("just_for_preload_spf", "nothing");
        asyncCommit();
    }

    public void saveString(String key, String val) {
        editor.putString(key, val);
    }

    public void saveLong(String key, long val) {
        editor.putLong(key, val);
    }

    public String getString(String key, String def) {
        return spf.getString(key, def);
    }

    public long getLong(String key, long def) {
        return spf.getLong(key, def);
    }

    /**
     * 开启线程提交数据
     */
    public void asyncCommit() {
        // commit runs on a new thread so the disk write stays off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                editor.commit();
            }
        }).start();
    }
}

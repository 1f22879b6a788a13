package com.seltedor.jwwsdk.zego;

import android.content.Context;

import com.zego.zegoliveroom.ZegoLiveRoom;

/**
 * Holds the one ZegoLiveRoom of the app.
 */
public class ZegoApiManager {

    private static final ZegoApiManager INSTANCE = new ZegoApiManager();

    private final ZegoLiveRoom mZegoLiveRoom = new ZegoLiveRoom();

    private ZegoApiManager() {
    }

    public static ZegoApiManager getInstance() {
        return INSTANCE;
    }

    /**
     * Initialises the room SDK with the app id and its sign key; false when the SDK refuses them.
     */
    public boolean init(long appID, byte[] signKey, Context context) {
        return mZegoLiveRoom.initSDK(appID, signKey, context);
    }

    public ZegoLiveRoom getZegoLiveRoom() {
        return mZegoLiveRoom;
    }
}

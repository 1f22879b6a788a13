/*
 * Stand-in for Zego's live-room SDK (not served; the live video service is not rebuilt here).
 * It keeps what it was asked (room, streams playing and their views, publishing, preview, camera)
 * and answers through the callbacks that were set, on the main thread, as the SDK does. The
 * service's own events (quality, stream updates, disconnects) come from whoever holds the
 * callbacks, through the getters below.
 */
package com.zego.zegoliveroom;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.TextureView;

import com.zego.zegoliveroom.callback.IZegoLivePlayerCallback;
import com.zego.zegoliveroom.callback.IZegoLivePublisherCallback;
import com.zego.zegoliveroom.callback.IZegoLoginCompletionCallback;
import com.zego.zegoliveroom.callback.IZegoRoomCallback;
import com.zego.zegoliveroom.constants.ZegoAvConfig;
import com.zego.zegoliveroom.entity.ZegoStreamInfo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Records what callers ask for (user, room, played streams with their views, the publishing
 * stream, preview, camera, the three callbacks) and hands it back through getters, while media
 * settings just return true. initSDK succeeds only with a positive app id, a 32-byte sign key and
 * a context. loginRoom also needs a non-empty user id from setUser; an empty room posts
 * ERROR_LOGIN with an empty stream list. Playing and publishing need a logged-in room and a
 * non-empty stream id, and each posts a zero-error state update on the main thread, a play update
 * being dropped if its stream stopped first. logoutRoom clears the room and played streams but not
 * publishing.
 */
public final class ZegoLiveRoom {

    /** Error code of a login that the service refuses. */
    public static final int ERROR_LOGIN = 1;
    private static final int SIGN_KEY_LENGTH = 32;

    private static boolean testEnv;
    private static String userID;

    private boolean inited;
    private byte[] signKey;
    private String roomID;
    private final Map<String, TextureView> playing = new LinkedHashMap<String, TextureView>();
    private String publishingStreamID;
    private TextureView previewView;
    private boolean previewing;
    private boolean cameraEnabled;
    private IZegoLivePlayerCallback playerCallback;
    private IZegoRoomCallback roomCallback;
    private IZegoLivePublisherCallback publisherCallback;

    /** Audio routing, view modes, encoder settings and the microphone only shape the media. */
    public static void setAudioDeviceMode(int mode) {
    }

    public static void setTestEnv(boolean test) {
        testEnv = test;
    }

    public static boolean setUser(String id, String name) {
        userID = id;
        return !TextUtils.isEmpty(id);
    }

    /** False when the sign key is not the 32 bytes that the service issues, or the app id is not one. */
    public boolean initSDK(long appID, byte[] signKey, Context context) {
        this.signKey = signKey;
        inited = appID > 0 && signKey != null && signKey.length == SIGN_KEY_LENGTH && context != null;
        return inited;
    }

    public boolean loginRoom(final String room, int role, final IZegoLoginCompletionCallback callback) {
        if (!inited || TextUtils.isEmpty(userID)) {
            return false;
        }
        final int errorCode = TextUtils.isEmpty(room) ? ERROR_LOGIN : 0;
        if (errorCode == 0) {
            roomID = room;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onLoginCompletion(errorCode, new ZegoStreamInfo[0]);
            }
        });
        return true;
    }

    public boolean logoutRoom() {
        roomID = null;
        playing.clear();
        return true;
    }

    public boolean startPlayingStream(final String streamID, TextureView view) {
        if (roomID == null || TextUtils.isEmpty(streamID)) {
            return false;
        }
        playing.put(streamID, view);
        post(new Runnable() {
            @Override
            public void run() {
                if (playerCallback != null && playing.containsKey(streamID)) {
                    playerCallback.onPlayStateUpdate(0, streamID);
                }
            }
        });
        return true;
    }

    public boolean stopPlayingStream(String streamID) {
        return playing.remove(streamID) != null;
    }

    public boolean updatePlayView(String streamID, TextureView view) {
        if (!playing.containsKey(streamID)) {
            return false;
        }
        playing.put(streamID, view);
        return true;
    }

    public boolean setViewMode(int mode, String streamID) {
        return true;
    }

    public void setZegoLivePlayerCallback(IZegoLivePlayerCallback callback) {
        playerCallback = callback;
    }

    public void setZegoRoomCallback(IZegoRoomCallback callback) {
        roomCallback = callback;
    }

    public void setZegoLivePublisherCallback(IZegoLivePublisherCallback callback) {
        publisherCallback = callback;
    }

    public boolean setAVConfig(ZegoAvConfig config, int channel) {
        return true;
    }

    public boolean enableCamera(boolean enable) {
        cameraEnabled = enable;
        return true;
    }

    public boolean enableMic(boolean enable) {
        return true;
    }

    public boolean setPreviewViewMode(int mode) {
        return true;
    }

    public boolean enableBeautifying(int feature) {
        return true;
    }

    public boolean enableDTX(boolean enable) {
        return true;
    }

    public boolean enableRateControl(boolean enable, int channel) {
        return true;
    }

    public void enableTrafficControl(int properties, boolean enable) {
    }

    public boolean startPublishing(final String streamID, String title, int flag) {
        if (roomID == null || TextUtils.isEmpty(streamID)) {
            return false;
        }
        publishingStreamID = streamID;
        post(new Runnable() {
            @Override
            public void run() {
                if (publisherCallback != null) {
                    publisherCallback.onPublishStateUpdate(0, streamID, new HashMap<String, Object>());
                }
            }
        });
        return true;
    }

    public boolean stopPublishing() {
        publishingStreamID = null;
        return true;
    }

    public boolean setPreviewView(TextureView view) {
        previewView = view;
        return true;
    }

    public boolean startPreview() {
        previewing = previewView != null && cameraEnabled;
        return previewing;
    }

    public boolean stopPreview() {
        previewing = false;
        return true;
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    // What the service was asked, and the callbacks through which it reports.

    public static boolean isTestEnv() {
        return testEnv;
    }

    public static String getUserID() {
        return userID;
    }

    public byte[] getSignKey() {
        return signKey;
    }

    public boolean isInited() {
        return inited;
    }

    public String getRoomID() {
        return roomID;
    }

    public TextureView getPlayView(String streamID) {
        return playing.get(streamID);
    }

    public boolean isPlaying(String streamID) {
        return playing.containsKey(streamID);
    }

    public String getPublishingStreamID() {
        return publishingStreamID;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public boolean isCameraEnabled() {
        return cameraEnabled;
    }

    public IZegoLivePlayerCallback getPlayerCallback() {
        return playerCallback;
    }

    public IZegoRoomCallback getRoomCallback() {
        return roomCallback;
    }

    public IZegoLivePublisherCallback getPublisherCallback() {
        return publisherCallback;
    }
}

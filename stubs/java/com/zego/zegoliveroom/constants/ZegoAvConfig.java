/*
 * Stand-in for Zego's live-room SDK (not served; the live video service is not rebuilt here).
 */
package com.zego.zegoliveroom.constants;

public class ZegoAvConfig {
    public final int level;
    public int videoBitrate;
    public int videoFPS;
    public int captureWidth, captureHeight, encodeWidth, encodeHeight;

    public ZegoAvConfig(int level) {
        this.level = level;
    }

    public void setVideoBitrate(int bitrate) {
        videoBitrate = bitrate;
    }

    public void setVideoFPS(int fps) {
        videoFPS = fps;
    }

    public void setVideoCaptureResolution(int width, int height) {
        captureWidth = width;
        captureHeight = height;
    }

    public void setVideoEncodeResolution(int width, int height) {
        encodeWidth = width;
        encodeHeight = height;
    }
}

/*
 * Stand-in for Zego's live-room SDK (not served; the live video service is not rebuilt here).
 */
package com.zego.zegoliveroom.entity;

public class ZegoStreamQuality {
    /** 0 best to 3 worst */
    public int quality;
    public double videoBitrate;
}

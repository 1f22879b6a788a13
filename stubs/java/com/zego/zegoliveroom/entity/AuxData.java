/*
 * Stand-in for Zego's live-room SDK (not served; the live video service is not rebuilt here).
 */
package com.zego.zegoliveroom.entity;

public class AuxData {
}

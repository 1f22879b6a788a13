/*
 * Receives login, play result, video size and quality events for the streams started by
 * JWWSDK.startPlayStream.
 */
package com.seltedor.jwwsdk;

public interface PlayListener {
    void onLoginRoomFail(int errorCode);//登录房间失败

    void onVideoSizeChangedTo(String streamID, int width, int height);

    void onPlayFail(String streamID, int errorCode);//播放流失败

    void onPlaySuccess(String streamId);//播放流成功

    void onPlayQualityUpdate(int quality);//流质量

    void onVoidStream(String streamId);//对方用户视频遮挡

}

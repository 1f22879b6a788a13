/*
 * Wraps a live-room SDK behind static calls that a game activity drives: init or testInitSDK sets
 * up the shared room object, startPlayStream logs in and plays up to two camera streams plus a
 * user stream, and startPublishStream pushes the local camera. All state lives in static fields,
 * so init must run before any other call, and later calls read the views and stream IDs saved by
 * startPlayStream. Login, play and publish events come back through SDK callbacks that forward to
 * PlayListener and PublishListener. View visibility changes are posted to the activity's UI
 * thread. switchCamera toggles which of the front and side views is shown, and logoutRoom stops
 * everything and leaves the room.
 */
package com.seltedor.jwwsdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import com.seltedor.jwwsdk.player.PlayerActivity;
import com.seltedor.jwwsdk.zego.ZegoApiManager;
import com.zego.zegoliveroom.ZegoLiveRoom;
import com.zego.zegoliveroom.callback.IZegoLivePlayerCallback;
import com.zego.zegoliveroom.callback.IZegoLivePublisherCallback;
import com.zego.zegoliveroom.callback.IZegoLoginCompletionCallback;
import com.zego.zegoliveroom.callback.IZegoRoomCallback;
import com.zego.zegoliveroom.constants.ZegoAvConfig;
import com.zego.zegoliveroom.entity.AuxData;
import com.zego.zegoliveroom.entity.ZegoStreamInfo;
import com.zego.zegoliveroom.entity.ZegoStreamQuality;

import java.util.HashMap;

public class JWWSDK {

	private static final String TAG = "JWWSDK";

	/**
	 * Used to start the playback screen and to run view and toast changes on the UI thread; set by
	 * init or testInitSDK.
	 */
	private static Activity mGameActivity = null;
	/**
	 * True from a publish start until stopPulishStream or logoutRoom; while it is set, re-added
	 * user streams are not played.
	 */
	private static boolean mIsPublishingStream = false;

	private static TextureView mFrontView;
	private static TextureView mSideView;
	private static TextureView mUserPlayView;
	private static TextureView mUserPublishView;

	private static String mFrontStreamID;
	private static String mSideStreamID;
	private static String mUserStreamID;
	private static ZegoLiveRoom mZegoLiveRoom;
	/**
	 * Counts switchCamera calls. An even count means the front view is shown and an odd count
	 * means the side view is shown, and quality reports are taken only from the matching stream.
	 * Reset to zero by each startPlayStream.
	 */
	private static int mSwitchCameraTimes;
	/**
	 * Set by the room's disconnect callback and cleared on login or reconnect; startPublishStream
	 * refuses to publish while it is true.
	 */
	private static boolean isDisconnect;

	/**
	 * Parses a comma-separated list of byte values into the sign key, so "0x01,0x1f" gives {1,
	 * 31}, then initializes the shared manager with the numeric app ID. A null or empty key only
	 * prints an error. A non-numeric app ID is caught and shown as a toast, leaving mZegoLiveRoom
	 * unset.
	 */
	public static void init(Activity activity, String appID, String signKey) {
		if (signKey == null || "".equals(signKey)) {
			System.err.println("signKey error");
			return;
		}
		String[] split = signKey.split(",");
		// A key made only of commas, such as ",", splits into an empty array and is rejected here.
		if (split.length <= 0) {
			System.err.println("signKey error");
			return;
		}

		byte[] signBuff = new byte[split.length];
		for (int i = 0; i < split.length; i++) {
			signBuff[i] = string2Byte(split[i]);
		}

		// Stored before the SDK init so that showToast below has an activity to post to.
		mGameActivity = activity;
		ZegoLiveRoom.setAudioDeviceMode(2);
		try {
			long appId = Long.parseLong(appID);
			boolean init = ZegoApiManager.getInstance().init(appId, signBuff, mGameActivity.getApplicationContext());
			if (!init) {
				showToast("初始化失败");
				return;
			}
			mZegoLiveRoom = ZegoApiManager.getInstance().getZegoLiveRoom();
		} catch (Exception e) {
			showToast("初始化失败:appid格式错误");
			e.printStackTrace();
		}
	}

	/**
	 * Opens PlayerActivity with the URL in the "url" extra; init must have stored the activity
	 * first.
	 */
	public static void playbackVideo(String url) {
		Intent intent = new Intent(mGameActivity, PlayerActivity.class);
		intent.putExtra("url", url);
		mGameActivity.startActivity(intent);
	}

	public static void setTestEnv(boolean testEnv) {
		ZegoLiveRoom.setTestEnv(testEnv);
	}

	/**
	 * Sets up the SDK like init, but against the test environment with a fixed app ID and key,
	 * skipping key parsing and the init result check.
	 */
	public static void testInitSDK(Activity activity) {
		setTestEnv(true); // 测试环境
		long appId = 4240707248L;
		// 32-byte sign key of the test app
		byte[] signKey = new byte[32];
		mGameActivity = activity;
		ZegoApiManager.getInstance().init(appId, signKey, activity.getApplicationContext());
		mZegoLiveRoom = ZegoApiManager.getInstance().getZegoLiveRoom();
	}

	/**
	 * Saves the views and stream IDs, sets the user and asks the room to log in. The return value
	 * only says whether the login request was accepted; the real outcome arrives in
	 * onLoginCompletion. On success it plays each non-empty stream, with the front view shown and
	 * the side view hidden, then installs the player and room callbacks that route events to
	 * listener.
	 */
	public static boolean startPlayStream(String roomID, String userID, String userName,
			TextureView frontView, TextureView sideView, TextureView userPlayView, TextureView userPublishView,
			String frontStreamID, String sideStreamID, String userStreamID,
			PlayListener listener) {

		if (mFrontView != null)
			mZegoLiveRoom.updatePlayView(frontStreamID, mFrontView);
		if (mSideView != null)
			mZegoLiveRoom.updatePlayView(sideStreamID, mSideView);
		// The callbacks read these fields when they fire, not when they are created, so a later
		// call changes which streams they match.
		mFrontView = frontView;
		mSideView = sideView;
		mUserPlayView = userPlayView;
		mUserPublishView = userPublishView;
		mFrontStreamID = frontStreamID;
		mSideStreamID = sideStreamID;
		mUserStreamID = userStreamID;
		// Reset so that the front stream is again the one whose quality is reported.
		mSwitchCameraTimes = 0;
		ZegoLiveRoom.setUser(userID, userName);
		return mZegoLiveRoom.loginRoom(
				roomID,
				2,
				new IZegoLoginCompletionCallback() {
					@Override
					public void onLoginCompletion(int errorCode, ZegoStreamInfo[] streamList) {
						// Any nonzero code ends here, without playing streams or installing
						// callbacks.
						if (errorCode != 0) {
							listener.onLoginRoomFail(errorCode);
							return;
						}
						isDisconnect = false;
						if(!TextUtils.isEmpty(mFrontStreamID)){
							mZegoLiveRoom.startPlayingStream(mFrontStreamID, mFrontView);
							mZegoLiveRoom.setViewMode(1, mFrontStreamID);
							showView(mFrontView, View.VISIBLE);
						}

						if(!TextUtils.isEmpty(mSideStreamID)){
							mZegoLiveRoom.startPlayingStream(mSideStreamID, mSideView);
							mZegoLiveRoom.setViewMode(1, mSideStreamID);
							// The side stream plays while hidden, so switchCamera only has to flip
							// visibility.
							showView(mSideView, View.GONE);
						}

						if(!TextUtils.isEmpty(mUserStreamID)){
							playUserStream(mUserStreamID,true);
						}

						mZegoLiveRoom.setZegoLivePlayerCallback(new IZegoLivePlayerCallback() {
							@Override
							public void onPlayStateUpdate(int errorCode, String streamID) {
								if (errorCode != 0) {
									listener.onPlayFail(streamID, errorCode);
								} else {
									listener.onPlaySuccess(streamID);
								}
							}

							@Override
							public void onPlayQualityUpdate(String streamID,
															ZegoStreamQuality quality) {
								System.out.println("videoBitrate " + streamID + " " + quality.videoBitrate);
								// After one switchCamera call mSwitchCameraTimes is 1, so only
								// side-stream quality reaches the listener.
								if(mSwitchCameraTimes%2 == 0 && streamID.equals(mFrontStreamID)){
									listener.onPlayQualityUpdate(quality.quality);
								}
								if(mSwitchCameraTimes%2 == 1 && streamID.equals(mSideStreamID)){
									listener.onPlayQualityUpdate(quality.quality);
								}
								if(streamID.equals(mUserStreamID)){
									// A near-zero user video bitrate is treated as blocked video:
									// the listener is told and the view is hidden until the
									// bitrate returns.
									if(quality.videoBitrate < 0.00001){
										listener.onVoidStream(streamID);
										showView(mUserPlayView, View.GONE);
									}else{
										showView(mUserPlayView, View.VISIBLE);
									}
								}
							}

							@Override
							public void onVideoSizeChangedTo(String streamID, int width,
															 int height) {
								System.out.println("onVideoSizeChangedTo:" + streamID + ", " + width + "," + height + "，");
								listener.onVideoSizeChangedTo(streamID, width, height);

								// The user view is rebound and shown once its video size is known.
								if(streamID.equals(mUserStreamID)){
									mZegoLiveRoom.setViewMode(1, mUserStreamID);
									mZegoLiveRoom.updatePlayView(mUserStreamID, mUserPlayView);
									showView(mUserPlayView, View.VISIBLE);
								}
							}

							@Override
							public void onInviteJoinLiveRequest(int i, String s, String s1, String s2) {

							}

							@Override
							public void onRecvEndJoinLiveCommand(String s, String s1, String s2) {

							}
						});

						// 直播间回调
						mZegoLiveRoom.setZegoRoomCallback(new IZegoRoomCallback() {
							@Override
							public void onStreamUpdated(int type, ZegoStreamInfo[] list, String s) {
								// Whenever streams are added (type 2001) with the user stream ID in
								// the list and this client is not publishing, the user stream is
								// played again.
								if(type == 2001 && !mIsPublishingStream && !TextUtils.isEmpty(mUserStreamID)) {
									for(ZegoStreamInfo info : list) {
										if(info.streamID.equals(mUserStreamID))
											playUserStream(mUserStreamID, true);
									}
								}
							}

							@Override
							public void onKickOut(int i, String s) {
								System.out.println("onKickOut");
							}

							@Override
							public void onDisconnect(int i, String s) {
								System.out.println("onDisconnect");
								isDisconnect = true;
							}

							@Override
							public void onReconnect(int i, String s) {
								System.out.println("onReconnect");
								isDisconnect = false;
							}

							@Override
							public void onTempBroken(int i, String s) {
								System.out.println("onTempBroken");
							}

							@Override
							public void onRecvCustomCommand(String s, String s1, String s2, String s3) {

							}

							@Override
							public void onStreamExtraInfoUpdated(ZegoStreamInfo[] zegoStreamInfos, String s) {

							}
						});

					}
				});
	}

	/**
	 * Stops playing any user stream, configures the encoder and camera, then publishes under
	 * userStreamID with a preview in userview. Returns false when disconnected, when userview is
	 * null (publishing is stopped again), or when an SDK call throws. True only means the request
	 * was made; the outcome comes later through listener.onResult.
	 */
	public static boolean startPublishStream(String userStreamID, String title, TextureView userview, boolean isFrontCamera, final PublishListener listener) {
		System.out.println("startPublishStream: " + userStreamID);
		if(isDisconnect){
			System.out.println("isDisconnect: " + isDisconnect);
			return false;
		}
		try{
			System.out.println("mUserStreamID="+mUserStreamID);
			if(!TextUtils.isEmpty(mUserStreamID)){
				mZegoLiveRoom.stopPlayingStream(mUserStreamID);
			}
			// Video is captured and encoded at 360x640 and 15 fps with a bitrate of 100000; the
			// mic is turned off below, so only video is sent.
			ZegoAvConfig avConfig = new ZegoAvConfig(1);
			avConfig.setVideoBitrate(100000);
			avConfig.setVideoFPS(15);
			avConfig.setVideoCaptureResolution(360,640);
			avConfig.setVideoEncodeResolution(360,640);
			mZegoLiveRoom.setAVConfig(avConfig, 1);

			mZegoLiveRoom.enableCamera(isFrontCamera);
			mZegoLiveRoom.setPreviewViewMode(1);
			mZegoLiveRoom.enableBeautifying(3);
			mZegoLiveRoom.enableMic(false);
			mZegoLiveRoom.enableDTX(true);
			mZegoLiveRoom.enableRateControl(true,1);
			mZegoLiveRoom.enableTrafficControl(2,true);

			// Must be true before publishing starts, because onStreamUpdated reads it to skip
			// replaying the user stream.
			mIsPublishingStream = true;
			mZegoLiveRoom.startPublishing(userStreamID, title, 0);  // 开始发布
			if(userview==null){
				System.out.println("userview = null");
				mZegoLiveRoom.stopPublishing();
				mIsPublishingStream = false;
				return false;
			}else{
				mZegoLiveRoom.setPreviewView(userview);
				mZegoLiveRoom.startPreview();

				showView(userview, View.VISIBLE);
				mZegoLiveRoom.setZegoLivePublisherCallback(new IZegoLivePublisherCallback() {
					@Override
					public void onPublishStateUpdate(int errorCode, String streamID, HashMap<String, Object> hashMap) {
						listener.onResult((errorCode == 0), streamID);
					}

					@Override
					public void onPublishQualityUpdate(String s, ZegoStreamQuality quality) {
						// Below 0.01 the video is taken as covered, and -1 is reported instead of
						// the SDK quality value.
						if(quality.videoBitrate < 0.01){
							listener.onPublishQualityUpdate(-1);//显示物体遮挡的图标
						}else {
							listener.onPublishQualityUpdate(quality.quality);
						}
					}

					@Override
					public AuxData onAuxCallback(int i) {
						return null;
					}

					@Override
					public void onCaptureVideoSizeChangedTo(int i, int i1) {

					}

					@Override
					public void onMixStreamConfigUpdate(int i, String s, HashMap<String, Object> hashMap) {

					}

					@Override
					public void onJoinLiveRequest(int i, String s, String s1, String s2) {

					}
				});
			}
		}catch(Exception e){
			// Exceptions are printed and reported as a failure.
			e.printStackTrace();
			return false;
		}
		return true;
	}


	/**
	 * Either plays the given user stream into mUserPlayView and hides the local publish view, or
	 * hides the play view and stops the current user stream. Playing records the ID, so later
	 * quality and size callbacks match it.
	 */
	public static void playUserStream(String userStreamID, boolean isPlay) {
		System.out.println("playUserStream " + userStreamID + " " + isPlay);
		if(isPlay){
			mUserStreamID = userStreamID;
			mZegoLiveRoom.startPlayingStream(mUserStreamID, mUserPlayView);
			showView(mUserPublishView, View.GONE);// hide publish userview
		}else{
			showView(mUserPlayView, View.GONE);
			// Stopping uses the stored ID, not the argument.
			mZegoLiveRoom.stopPlayingStream(mUserStreamID);
		}
	}

	/**
	 * Stops publishing and the preview, detaches the preview view and clears the user stream ID,
	 * so afterwards callbacks match no user stream and logoutRoom stops none. startPlayStream must
	 * have set mUserPublishView.
	 */
	public static void stopPulishStream(){
		showView(mUserPublishView, View.GONE);// hide publish userview
		mZegoLiveRoom.stopPublishing();
		mZegoLiveRoom.stopPreview();
		mZegoLiveRoom.setPreviewView(null);
		mUserPublishView.destroyDrawingCache();
		mIsPublishingStream = false;
		mUserStreamID = "";
	}

	/**
	 * Stops the front, side and any user play stream and any publish, hides every view and leaves
	 * the room. startPlayStream must have set all four views first.
	 */
	public static void logoutRoom(){
		System.out.println("logoutRoom");
		//hide playview and stop play
		//置空和销毁正在播放的界面
		mZegoLiveRoom.stopPlayingStream(mFrontStreamID);
		mZegoLiveRoom.stopPlayingStream(mSideStreamID);
		mFrontView.destroyDrawingCache();
		mSideView.destroyDrawingCache();
		if(!TextUtils.isEmpty(mUserStreamID)){
			mZegoLiveRoom.stopPlayingStream(mUserStreamID);
		}
		mUserPlayView.destroyDrawingCache();
		mUserStreamID = "";

		showView(mFrontView, View.GONE);
		showView(mSideView, View.GONE);
		showView(mUserPlayView, View.GONE);
		//hide publish userview
		showView(mUserPublishView, View.GONE);
		//stop publish
		mZegoLiveRoom.stopPreview();
		mZegoLiveRoom.stopPublishing();
		mIsPublishingStream = false;
		//logout room
		mZegoLiveRoom.logoutRoom();
	}

	/**
	 * Moves the front stream to a new view by hiding the old one, showing the new one and
	 * rebinding the stream. With a null view the old view is hidden and the stream is rebound to
	 * it.
	 */
	public static void reupdatePlayView(TextureView view){
		if (mFrontView != null){
			showView(mFrontView, View.GONE);
		}
	    if(null != view) {
            mFrontView = view;
            showView(mFrontView, View.VISIBLE);
        }

        if(null != mZegoLiveRoom) {
            mZegoLiveRoom.updatePlayView(mFrontStreamID, mFrontView);
        }
    }

	/**
	 * Flips which of the front and side views is visible while both streams keep playing. Starting
	 * from zero, the first call shows side and the second shows front again.
	 */
	public static void switchCamera(){
		if(mSwitchCameraTimes%2==0) {
			showView(mFrontView, View.GONE);
			showView(mSideView, View.VISIBLE);
		}else{
			showView(mFrontView, View.VISIBLE);
			showView(mSideView, View.GONE);
		}
		mSwitchCameraTimes++;
	}

	/**
	 * Turns the camera and preview on or off together with the visibility of the publish view.
	 */
	public static void showUserView(boolean active){
		mZegoLiveRoom.enableCamera(active);
		if(active) {
			showView(mUserPublishView, View.VISIBLE);
			ZegoApiManager.getInstance().getZegoLiveRoom().startPreview();
		}
		else {
			showView(mUserPublishView, View.GONE);
			ZegoApiManager.getInstance().getZegoLiveRoom().stopPreview();
		}
	}

	/**
	 * Posts the visibility change to the UI thread so it can be called from any thread; a null
	 * view is ignored.
	 */
	private static void showView(final View view, final int showType) {
		if(view == null){
			return;
		}
		mGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.setVisibility(showType);
			}
		});
	}

	private static void showToast(final String msg) {
		mGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mGameActivity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}


	/**
	 * Parses the hex digits after the first 'x', or the whole string if there is no 'x', in either
	 * case. Letters from 'a' upward count as digits 10 and above. For example, "0x1f" gives 1*16 + 15
	 * = 31. Results above 127 wrap, so "0xff" gives -1.
	 */
	private static byte string2Byte(String signStr) {
		// Null or empty parts become 0.
		if (signStr == null || signStr.equals(""))
			return 0;
		signStr = signStr.toLowerCase();
		int begin = signStr.indexOf('x') + 1;
		String subStr = signStr.substring(begin);
		int result = 0;
		int pos = 1;
		for (int i = subStr.length() - 1; i >= 0; i--) {
			if (subStr.charAt(i) >= 'a') {
				result += (subStr.charAt(i) - 'a' + 10) * pos;
			} else {
				result += (subStr.charAt(i) - '0') * pos;
			}
			pos *= 16;
		}
		return (byte) result;
	}
}

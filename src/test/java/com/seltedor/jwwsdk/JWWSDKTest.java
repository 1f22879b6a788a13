/*
 * Exercises the live-room wrapper through the room object that ZegoApiManager holds, which is the
 * same instance that JWWSDK drives. The tests read the room's state and fire its player, publisher
 * and room callbacks directly. Listener calls are logged as strings in events, and the assertions
 * compare that log. Most tests first enter a room, and their later calls depend on that setup. The
 * playback tests run the player activity on their own.
 */
package com.seltedor.jwwsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;

import com.seltedor.jwwsdk.player.PlayerActivity;
import com.seltedor.jwwsdk.zego.ZegoApiManager;
import com.zego.zegoliveroom.ZegoLiveRoom;
import com.zego.zegoliveroom.entity.ZegoStreamQuality;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppRunner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.widget.media.IjkVideoView;

/**
 * The live room as the game drives it, over the live-room stand-in, and video playback.
 */
@RunWith(RobolectricTestRunner.class)
public class JWWSDKTest {

    private AppActivity activity;
    private ZegoLiveRoom room;
    private TextureView front, side, userPlay, userPublish;
    /**
     * Log of listener calls in call order; each listener method writes one fixed-format line, so
     * the expected lists spell out exact strings.
     */
    private final List<String> events = new ArrayList<String>();

    private final PlayListener playListener = new PlayListener() {
        public void onLoginRoomFail(int errorCode) { events.add("loginFail " + errorCode); }
        public void onVideoSizeChangedTo(String streamID, int width, int height) { events.add("size " + streamID + " " + width + "x" + height); }
        public void onPlayFail(String streamID, int errorCode) { events.add("playFail " + streamID + " " + errorCode); }
        public void onPlaySuccess(String streamId) { events.add("play " + streamId); }
        public void onPlayQualityUpdate(int quality) { events.add("quality " + quality); }
        public void onVoidStream(String streamId) { events.add("covered " + streamId); }
    };

    private final PublishListener publishListener = new PublishListener() {
        public void onPublishQualityUpdate(int quality) { events.add("publishQuality " + quality); }
        public void onResult(boolean ok, String streamId) { events.add("published " + ok); }
    };

    @Before
    public void setUp() throws Exception {
        activity = AppRunner.start();
        room = ZegoApiManager.getInstance().getZegoLiveRoom();
        front = new TextureView(activity);
        side = new TextureView(activity);
        userPlay = new TextureView(activity);
        userPublish = new TextureView(activity);
    }

    /**
     * Builds a quality report with only the grade and the video bitrate set, the two fields these
     * tests vary.
     */
    private static ZegoStreamQuality quality(int grade, double bitrate) {
        ZegoStreamQuality q = new ZegoStreamQuality();
        q.quality = grade;
        q.videoBitrate = bitrate;
        return q;
    }

    /**
     * Enters room1 with the front, side and user streams bound to their views; idling delivers the
     * callbacks posted to the main looper.
     */
    private void enterRoom() {
        assertTrue(JWWSDK.startPlayStream("room1", "u1", "Player", front, side, userPlay, userPublish,
                "front", "side", "user", playListener));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initParsesTheHexKeyAndReportsBadSettings() {
        // A 32-entry comma-separated hex key: each entry is parsed into one signed byte, so 0x1f,
        // 0xff, 0x0a and 0x00 become 31, -1, 10 and 0.
        JWWSDK.init(activity, "123", "0x1f,0xff,0x0a,0x00,0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09,0x10,0x11,0x12,"
                + "0x13,0x14,0x15,0x16,0x17,0x18,0x19,0x20,0x21,0x22,0x23,0x24,0x25,0x26,0x27,0x28");
        assertTrue(room.isInited());
        assertArrayEquals(new byte[]{31, -1, 10, 0}, java.util.Arrays.copyOf(room.getSignKey(), 4));

        // A two-entry key leaves the room uninitialised and shows the failure toast once the
        // looper runs.
        JWWSDK.init(activity, "123", "0x01,0x02");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(room.isInited());
        assertEquals("初始化失败", ShadowToast.getTextOfLatestToast());

        // A non-numeric app ID gives the app-ID format message, even with the app's own key.
        JWWSDK.init(activity, "app", activity.getString(org.cocos2dx.javascript.R.string.zego_sign_key));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("初始化失败:appid格式错误", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // An empty key string ends init without any toast.
        JWWSDK.init(activity, "123", "");
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void watchingARoomPlaysItsStreamsAndReportsToTheListener() {
        enterRoom();
        assertEquals("room1", room.getRoomID());
        assertSame(front, room.getPlayView("front"));
        assertSame(side, room.getPlayView("side"));
        assertSame(userPlay, room.getPlayView("user"));
        // Only the front camera's view shows at first; side stays hidden until switchCamera, and
        // the publish view stays hidden until publishing.
        assertEquals(View.VISIBLE, front.getVisibility());
        assertEquals(View.GONE, side.getVisibility());
        assertEquals(View.GONE, userPublish.getVisibility());
        assertTrue(events.containsAll(List.of("play front", "play side", "play user")));

        events.clear();
        // Play state 3 for a stream becomes onPlayFail with that code.
        room.getPlayerCallback().onPlayStateUpdate(3, "side");
        room.getPlayerCallback().onPlayQualityUpdate("front", quality(1, 400));
        // Only the shown camera's quality reaches onPlayQualityUpdate: front's grade 1 is reported
        // and side's grade 3 is dropped.
        room.getPlayerCallback().onPlayQualityUpdate("side", quality(3, 400));
        // A size report for the user stream makes its view visible.
        room.getPlayerCallback().onVideoSizeChangedTo("user", 320, 240);
        assertEquals(View.VISIBLE, userPlay.getVisibility());
        // Grade 0 with bitrate 0 on the user stream is reported as onVoidStream and hides its view
        // again.
        room.getPlayerCallback().onPlayQualityUpdate("user", quality(0, 0));
        assertEquals(List.of("playFail side 3", "quality 1", "size user 320x240", "covered user"), events);
        assertEquals(View.GONE, userPlay.getVisibility());

        events.clear();
        // An empty room ID fails the login with ZegoLiveRoom.ERROR_LOGIN.
        JWWSDK.startPlayStream("", "u1", "Player", front, side, userPlay, userPublish, "front", "side", "", playListener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("loginFail " + ZegoLiveRoom.ERROR_LOGIN), events);
    }

    @Test
    public void publishingNeedsAConnectionAndReportsQuality() {
        enterRoom();
        // After a disconnect, publishing is refused and no stream starts.
        room.getRoomCallback().onDisconnect(1, "room1");
        assertFalse(JWWSDK.startPublishStream("me", "title", userPublish, true, publishListener));
        assertNull(room.getPublishingStreamID());

        room.getRoomCallback().onReconnect(0, "room1");
        // Once reconnected, publishing stops playback of the other user's stream and previews the
        // local camera in userPublish.
        assertTrue(JWWSDK.startPublishStream("me", "title", userPublish, true, publishListener));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("me", room.getPublishingStreamID());
        assertFalse("the other user's stream stops", room.isPlaying("user"));
        assertTrue(room.isPreviewing());
        assertEquals(View.VISIBLE, userPublish.getVisibility());
        // A bitrate of 0.001 is reported as quality -1 despite grade 2, while a bitrate of 150
        // passes grade 2 through.
        room.getPublisherCallback().onPublishQualityUpdate("me", quality(2, 0.001));
        room.getPublisherCallback().onPublishQualityUpdate("me", quality(2, 150));
        assertEquals(List.of("published true", "publishQuality -1", "publishQuality 2"),
                events.subList(events.size() - 3, events.size()));

        // Stopping ends the stream and the preview and hides the publish view.
        JWWSDK.stopPulishStream();
        assertNull(room.getPublishingStreamID());
        assertFalse(room.isPreviewing());
        assertEquals(View.GONE, userPublish.getVisibility());
    }

    @Test
    public void viewControlsSwitchShowAndLeave() {
        enterRoom();
        events.clear();
        // Switching shows side and hides front, and quality reporting follows the switch: side's
        // grade 2 is now reported and front's grade is dropped.
        JWWSDK.switchCamera();
        assertEquals(View.GONE, front.getVisibility());
        assertEquals(View.VISIBLE, side.getVisibility());
        room.getPlayerCallback().onPlayQualityUpdate("front", quality(1, 400));
        room.getPlayerCallback().onPlayQualityUpdate("side", quality(2, 400));
        assertEquals(List.of("quality 2"), events);

        TextureView bigger = new TextureView(activity);
        // The new view takes over the front stream and is made visible.
        JWWSDK.reupdatePlayView(bigger);
        assertEquals(View.VISIBLE, bigger.getVisibility());
        assertSame(bigger, room.getPlayView("front"));

        // Showing the user view enables the camera; hiding it also stops the preview.
        JWWSDK.showUserView(true);
        assertTrue(room.isCameraEnabled());
        assertEquals(View.VISIBLE, userPublish.getVisibility());
        JWWSDK.showUserView(false);
        assertFalse(room.isCameraEnabled());
        assertFalse(room.isPreviewing());
        assertEquals(View.GONE, userPublish.getVisibility());

        JWWSDK.playUserStream("user2", true);
        assertSame(userPlay, room.getPlayView("user2"));
        // With false, the stream ID is not used: user2, the stream playing in userPlay, stops and
        // the view hides.
        JWWSDK.playUserStream("ignored", false);
        assertFalse(room.isPlaying("user2"));
        assertEquals(View.GONE, userPlay.getVisibility());

        // Leaving the room clears the room ID and stops both camera streams, which hides the
        // current front view and side.
        JWWSDK.logoutRoom();
        assertNull(room.getRoomID());
        assertFalse(room.isPlaying("front") || room.isPlaying("side"));
        assertEquals(View.GONE, bigger.getVisibility());
        assertEquals(View.GONE, side.getVisibility());
    }

    @Test
    public void playbackOpensThePlayerWhichStartsWhenPrepared() {
        // Playback starts PlayerActivity with the URL, and the player is then built from that
        // intent.
        JWWSDK.playbackVideo("http://video.example/replay.mp4");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, started).create();
        IjkVideoView video = player.get().findViewById(R.id.IjkVideoView);
        ShadowVideoView shadowVideo = shadowOf(video);
        assertEquals("http://video.example/replay.mp4", shadowVideo.getVideoURIString());
        // Playback must not start before the video is prepared; the prepared callback starts it.
        assertFalse(shadowVideo.getCurrentVideoState() == ShadowVideoView.START);
        shadowVideo.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());

        // The back button finishes the player, and destroying it stops the video.
        player.get().findViewById(R.id.btn_back).performClick();
        assertTrue(player.get().isFinishing());
        player.destroy();
        assertEquals(ShadowVideoView.STOP, shadowVideo.getCurrentVideoState());

        // A fresh player built from the same intent checks the key-up path of the hardware back
        // key too.
        PlayerActivity second = Robolectric.buildActivity(PlayerActivity.class, started).setup().get();
        second.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(second.isFinishing());
    }

    @Test
    public void playbackWithoutUrlShowsAToastAndCloses() {
        // An empty URL shows the playback-failed toast and finishes the player during create.
        JWWSDK.playbackVideo("");
        Intent started = shadowOf(activity).getNextStartedActivity();
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, started).create();
        assertEquals("播放失败", ShadowToast.getTextOfLatestToast());
        assertTrue(player.get().isFinishing());
        player.destroy();
    }

    @Test
    public void testEnvironmentReachesTheRoomSdk() {
        JWWSDK.setTestEnv(false);
        assertFalse(ZegoLiveRoom.isTestEnv());
        // Clearing these statics makes testInitSDK run its setup as it would on first use.
        ReflectionHelpers.setStaticField(JWWSDK.class, "mZegoLiveRoom", null);
        ReflectionHelpers.setStaticField(JWWSDK.class, "mGameActivity", null);
        JWWSDK.testInitSDK(activity);
        // testInitSDK turns on the room SDK's test environment and initialises the same room.
        assertTrue(ZegoLiveRoom.isTestEnv());
        assertTrue(room.isInited());
        enterRoom();
        assertEquals("room1", room.getRoomID());
        // Resets the flag that the test turned on.
        JWWSDK.setTestEnv(false);
    }
}

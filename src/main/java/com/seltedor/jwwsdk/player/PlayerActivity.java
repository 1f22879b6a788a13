/*
 * Plays the video whose address arrives as the "url" intent extra, in an IjkVideoView with an
 * Android media controller, and starts playback once the player reports it is prepared. onCreate
 * sets the layout and calls initPlayer, which finishes the activity early when the extra is
 * missing or empty; otherwise it fills mIjvideo, which the lifecycle callbacks pause in onPause,
 * resume or restart in onResume, and stop in onDestroy. The on-screen back button and the hardware
 * back key both just finish the activity.
 */
package com.seltedor.jwwsdk.player;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

import com.seltedor.jwwsdk.R;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.widget.media.AndroidMediaController;
import tv.danmaku.ijk.media.widget.media.IjkVideoView;

public class PlayerActivity extends Activity {

    private VideoView videoView;
    private int curPos;
    private String videoUrl;
    private PlayerActivity playerActivity;

    IjkVideoView mIjvideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player11);
        playerActivity = PlayerActivity.this;
        initPlayer();
    }

    private void initPlayer() {
        // The extra is read once; a null or empty value shows a short toast and finishes before
        // any view or native library is touched, so mIjvideo stays null on that path.
        videoUrl = getIntent().getStringExtra("url");
        if(videoUrl==null||videoUrl.equals("")){
            Toast.makeText(this,"播放失败",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mIjvideo = findViewById(R.id.IjkVideoView);
        mIjvideo.changeAspectRaito(3);

        // The native player libraries are loaded before the URI is handed to the view, and the
        // profiling begun here is ended in onDestroy.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        AndroidMediaController controller = new AndroidMediaController(this,false);
        mIjvideo.setMediaController(controller);

        mIjvideo.setVideoURI(Uri.parse(videoUrl));
        // Playback is not started directly; this callback starts the player only once the stream
        // is prepared, so a slow source just delays the start.
        mIjvideo.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                iMediaPlayer.start();
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIjvideo.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After onPause paused the view, resume() is followed by start() only when nothing is
        // playing, so playback never gets started twice.
        mIjvideo.resume();
        if(!mIjvideo.isPlaying()){
            mIjvideo.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without a url nothing was set up, and the native libraries may not be loaded.
        if (mIjvideo != null) {
            mIjvideo.stopPlayback();
            IjkMediaPlayer.native_profileEnd();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key-up by finishing directly; any other key falls through to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}

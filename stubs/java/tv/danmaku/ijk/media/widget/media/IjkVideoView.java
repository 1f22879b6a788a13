/*
 * Stand-in for ijkplayer (not served): the player hands on to Android's own media classes.
 */
package tv.danmaku.ijk.media.widget.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class IjkVideoView extends VideoView {

    private int aspectRatio;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Kept for the layout; Android's VideoView always fits the video inside the view. */
    public int changeAspectRaito(int aspectRatio) {
        this.aspectRatio = aspectRatio;
        return aspectRatio;
    }

    public void setOnPreparedListener(final IMediaPlayer.OnPreparedListener listener) {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared(new IMediaPlayer() {
                    @Override
                    public void start() {
                        IjkVideoView.this.start();
                    }
                });
            }
        });
    }
}

/*
 * Stand-in for ijkplayer (not served): the player hands on to Android's own media classes.
 */
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {
    void start();

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }
}

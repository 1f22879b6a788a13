/*
 * Stand-in for ijkplayer (not served): the player hands on to Android's own media classes.
 */
package tv.danmaku.ijk.media.player;

public final class IjkMediaPlayer {

    /** Android's media classes need no native library, so there is nothing to load. */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    /** Profiling belongs to the native player, which Android's player does not have. */
    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }
}

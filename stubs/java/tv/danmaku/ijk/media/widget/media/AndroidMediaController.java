/*
 * Stand-in for ijkplayer (not served): the player hands on to Android's own media classes.
 */
package tv.danmaku.ijk.media.widget.media;

import android.content.Context;
import android.widget.MediaController;

public class AndroidMediaController extends MediaController {
    public AndroidMediaController(Context context, boolean useFastForward) {
        super(context, useFastForward);
    }
}

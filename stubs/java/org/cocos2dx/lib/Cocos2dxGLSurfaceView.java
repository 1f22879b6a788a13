/*
 * Stand-in for the Cocos2d-x engine's GL view (the renderer is not rebuilt here): a plain view
 * whose queueEvent runs each event in order on the engine's own thread, as the GL thread does.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {

    private static Cocos2dxGLSurfaceView mCocos2dxGLSurfaceView;
    private final Handler glHandler;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        HandlerThread glThread = new HandlerThread("GLThread");
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
        mCocos2dxGLSurfaceView = this;
    }

    public static Cocos2dxGLSurfaceView getInstance() {
        return mCocos2dxGLSurfaceView;
    }

    public void queueEvent(Runnable event) {
        glHandler.post(event);
    }
}

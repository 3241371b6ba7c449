package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the game engine's activity (the engine is not rebuilt here). It only gives
 * runOnGLThread, which runs each runnable later and in order on the main looper, as the engine's
 * GL thread would.
 */
public class Cocos2dxActivity extends Activity {
    private final Handler glThread = new Handler(Looper.getMainLooper());

    public void runOnGLThread(Runnable runnable) {
        glThread.post(runnable);
    }
}

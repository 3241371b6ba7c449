package com.sdk;

import android.util.Log;

/**
 * Stand-in for the native game's JNI side (the game is not rebuilt here): it logs each billing
 * result the game would receive, under its own tag.
 */
public class GameSdkJniCallback {
    public static void nativePurchasedResult(String result) {
        Log.i("GameSdkJniCallback", result);
    }
}

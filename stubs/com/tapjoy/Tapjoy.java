package com.tapjoy;

import android.app.Activity;
import android.content.Context;

import java.util.Hashtable;

/**
 * Stand-in for the Tapjoy SDK's entry point (an ad service no registry serves). Connecting
 * succeeds with any non-empty app key; it reports at once, on the caller's thread.
 */
public class Tapjoy {

    private static boolean connected;

    public static void connect(Context context, String appKey, Hashtable<String, ?> flags, TJConnectListener listener) {
        connected = appKey != null && !appKey.isEmpty();
        if (connected) {
            listener.onConnectSuccess();
        } else {
            listener.onConnectFailure();
        }
    }

    public static boolean isConnected() {
        return connected;
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    /** The stand-in shows nothing on screen, so it needs no activity. */
    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }
}

/*
 * Static hooks that record each call in a thread-safe list, as the event alone or the event and
 * its argument; the face-cam support check always reports true, and the texture id is a volatile
 * value a test can change.
 */
package com.galvera.Galvera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The game's host class as a test registers it with GalveraNativeBridge: it records each call. */
public class TestHost {
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    public static volatile int textureId = 7;

    public static void onGalveraEvent(String event, Object arg) {
        // Example: ("shown", 3) records "shown 3"; a null arg records just "shown".
        calls.add(arg == null ? event : event + " " + arg);
    }

    public static boolean isFaceCamNativeSupported() {
        calls.add("isFaceCamNativeSupported");
        return true;
    }

    public static int faceCamGetTextureId() {
        return textureId;
    }

    public static void faceCamStartSession() {
        calls.add("faceCamStartSession");
    }

    public static void faceCamStopSession() {
        calls.add("faceCamStopSession");
    }
}

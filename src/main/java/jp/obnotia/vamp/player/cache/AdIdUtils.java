/*
 * Holds the process-wide advertising-ID state and the wait for its fetch. fetchAdvertisingId marks
 * the fetch as ended at once when the Play services classes are absent, the SDK is below Honeycomb
 * or services are unavailable; otherwise it starts an AdIdFetcher thread. adIdDisabled doubles as
 * the completion flag that isUnavailable and AdIdWaiter read.
 */
package jp.obnotia.vamp.player.cache;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public final class AdIdUtils {

    /**
     * Volatile because the fetcher thread writes these fields; limitAdTracking stays true unless a
     * fetch succeeds.
     */
    static volatile String advertisingId = "";

    static volatile boolean limitAdTracking = true;

    static volatile boolean adIdDisabled = false;
    /**
     * Bound to the looper of the thread that first loads this class; waitForFetch runs the waiter
     * there.
     */
    private static Handler handler = new Handler();

    public static void fetchAdvertisingId(Context context) {
        try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        } catch (ClassNotFoundException e) {
            adIdDisabled = true;
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            adIdDisabled = true;
            return;
        }
        int availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Any result but SUCCESS disables the fetch.
        if (availability != ConnectionResult.SUCCESS) {
            adIdDisabled = true;
        } else {
            new Thread(new AdIdFetcher(context)).start();
        }
    }

    public static void logError(Throwable e) {
        Log.d("AdIDUtils", Log.getStackTraceString(e));
    }

    public static void waitForFetch(FinishListener callback) {
        handler.post(new AdIdWaiter(callback));
    }

    public static boolean isUnavailable() {
        return adIdDisabled;
    }

    public static String getAdvertisingId() {
        return advertisingId;
    }

    public static boolean isLimitAdTracking() {
        return limitAdTracking;
    }
}

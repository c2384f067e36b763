package jp.obnotia.vamp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import jp.obnotia.vamp.player.cache.CreativeType;
import jp.obnotia.vamp.util.ErrorLogger;

/**
 * Static helpers of the SDK: logging through ErrorLogger, views, URLs, files and the end-card tag.
 */
public final class AdResponse {
    private AdResponse() {
    }

    public static void logDebug(String message) {
        ErrorLogger.logDebug(message);
    }

    public static void logInfo(String message) {
        ErrorLogger.logInfo(message);
    }

    public static void logWarning(String message) {
        ErrorLogger.logWarning(message);
    }

    public static void logError(String message) {
        ErrorLogger.logError(message);
    }

    /** Detaches the view from its parent. */
    public static void releaseView(View view) {
        // Only a ViewGroup parent can remove a child; a null view or one with no parent is left as
        // it is.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Handles a URL the app's own views do not load: "vamp://" and "vampus://" links are the end
     * card's own and are consumed; http(s) stays in the in-app browser when inApp is true; anything
     * else opens in another app. True when the URL was handled here.
     */
    public static boolean openUrl(Context context, String url, boolean inApp) {
        // A null or empty URL is not handled here, so the caller may deal with it.
        if (url == null || url.length() == 0) {
            return false;
        }
        // Consumed with no action, so no other app is asked to open the end card's own schemes.
        if (url.startsWith("vamp://") || url.startsWith("vampus://")) {
            return true;
        }
        // False hands the link back, so the in-app browser loads it itself.
        if (inApp && (url.startsWith("http://") || url.startsWith("https://"))) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets this start from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            logWarning("No app opens " + url);
            return false;
        }
    }

    /**
     * The end-card tag: the query parameters of the tag URL ("button_wait", "button_auto", "url"),
     * and, when it gives no "url", the tag itself as the page of a web end card. Never null.
     */
    public static HashMap<String, String> parseTag(Context context, String tag) {
        HashMap<String, String> config = new HashMap<>();
        if (tag == null || tag.length() == 0) {
            return config;
        }
        // Only the part after the first '?' is read; e.g. "a?button_wait=5&url=b%2Fc" gives
        // button_wait=5 and url=b/c.
        int query = tag.indexOf('?');
        if (query != -1) {
            for (String pair : tag.substring(query + 1).split("&")) {
                int eq = pair.indexOf('=');
                // A pair with no '=' or an empty name is dropped; a repeated name keeps its last
                // value.
                if (eq > 0) {
                    try {
                        config.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        logWarning("bad tag parameter: " + pair);
                    }
                }
            }
        }
        // A url parameter wins over the tag; an http(s) tag without one is itself the page.
        if (!config.containsKey("url") && (tag.startsWith("http://") || tag.startsWith("https://"))) {
            config.put("url", tag);
        }
        return config;
    }

    public static CreativeType getCreativeType(Map<String, String> config) {
        String url = config.get("url");
        // An empty url counts as none, which means the image end card.
        return url != null && url.length() > 0 ? CreativeType.WEBVIEW : CreativeType.IMAGE;
    }

    /**
     * Null or malformed JSON gives an empty object, never an exception.
     */
    public static JSONObject parseJson(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }

    /** The request for a URL the ad server handed on; it is requested as given. */
    public static URL buildRequestUrl(Context context, URL url) throws MalformedURLException {
        return new URL(url.toString());
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Sums file lengths recursively; a missing or unreadable directory counts as 0.
     */
    public static long getDirectorySize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                size += f.isDirectory() ? getDirectorySize(f) : f.length();
            }
        }
        return size;
    }

    /**
     * Copies to the end of the stream in 8 KiB chunks; neither stream is flushed or closed here.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }

    public static void checkNotNull(Object object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
    }

    /**
     * Throws on any thread but the main one, e.g. from a background callback.
     */
    public static void checkMainThread(String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(message);
        }
    }
}

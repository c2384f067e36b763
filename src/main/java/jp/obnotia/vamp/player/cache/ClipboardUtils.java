/*
 * Static checks and conversions for VAST offset strings, a null-or-empty test and a clipboard
 * write; the methods share no state.
 */
package jp.obnotia.vamp.player.cache;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Text helpers: VAST offsets ("HH:MM:SS[.mmm]" or "NN%"), empty checks and the clipboard.
 */
public final class ClipboardUtils {
    private ClipboardUtils() {
    }

    /**
     * Accepts one or two hour digits, two-digit minutes and seconds, and an optional fraction of
     * up to three digits, e.g. "0:01:05.5".
     */
    public static boolean isTimeFormat(String s) {
        return s != null && s.matches("\\d{1,2}:\\d{2}:\\d{2}(\\.\\d{1,3})?");
    }

    /**
     * Expects a string that passed isTimeFormat; e.g. "01:02:03.5" gives 3600 + 120 + 3.5 = 3723.5
     * seconds.
     */
    public static Double toSeconds(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Double.parseDouble(parts[2]);
    }

    public static boolean isPercentFormat(String s) {
        return s != null && s.matches("\\d{1,3}(\\.\\d+)?%");
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static void copy(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }
}

package jp.obnotia.vamp.player.cache;

import java.util.Map;

/**
 * Result of a ResponseTask; the header map's keys ignore letter case.
 */
public interface ResponseListener {
    /**
     * Called on the main thread.
     */
    void onError(Exception err);

    /**
     * The body is the response decoded as UTF-8.
     */
    void onResponse(Map headers, String body);
}

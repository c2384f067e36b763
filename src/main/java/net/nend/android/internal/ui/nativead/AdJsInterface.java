/*
 * Base bridge for WebView JavaScript: holds the queue and the ad ID that subclasses attach to each
 * event, and reports page HTML as a VIEW_SOURCE event.
 */
package net.nend.android.internal.ui.nativead;

import android.webkit.JavascriptInterface;

import java.util.concurrent.BlockingQueue;

/**
 * Receives JavaScript's messages and adds them to queue.
 */
public class AdJsInterface {
    final BlockingQueue queue;
    final String adId;

    AdJsInterface(BlockingQueue queue, String adId) {
        this.queue = queue;
        this.adId = adId;
    }

    @JavascriptInterface
    public void viewSource(String html) {
        queue.add(new JsEvent(EventType.VIEW_SOURCE, adId, html));
    }
}

/*
 * Exposes video callbacks to a WebView's JavaScript. It queues the reported rectangle string as a
 * VIDEO_RECT payload and each ad click as a CLICK_AD event, both tagged with the ad ID.
 */
package net.nend.android.internal.ui.nativead;

import android.webkit.JavascriptInterface;

import java.util.concurrent.BlockingQueue;

/**
 * Receives JavaScript's messages and adds them to queue.
 */
public class VideoJsInterface extends AdJsInterface {

    public VideoJsInterface(BlockingQueue queue, String adId) {
        super(queue, adId);
    }

    @JavascriptInterface
    public void setVideoRect(String rect) {
        queue.add(new JsEvent(EventType.VIDEO_RECT, adId, rect));
    }

    @JavascriptInterface
    public void onClickAd() {
        queue.add(new JsEvent(EventType.CLICK_AD, adId));
    }
}

/*
 * Exposes ad-click callbacks to JavaScript in a WebView and turns each call into a JsEvent added
 * to the queue inherited from AdJsInterface.
 */
package net.nend.android.internal.ui.nativead;

import android.webkit.JavascriptInterface;

import java.util.concurrent.BlockingQueue;

/**
 * Receives JavaScript's messages and adds them to queue.
 */
public class AdClickJsInterface extends AdJsInterface {

    public AdClickJsInterface(BlockingQueue queue, String adId) {
        super(queue, adId);
    }

    @JavascriptInterface
    public void onClickAd() {
        // Tags the click with this instance's ad ID, unlike the information and close events,
        // which reuse shared instances whose ad ID is null.
        queue.add(new JsEvent(EventType.CLICK_AD, adId));
    }

    @JavascriptInterface
    public void onClickInformation() {
        queue.add(JsEvent.clickInformation);
    }

    @JavascriptInterface
    public void onClickClose() {
        queue.add(JsEvent.clickClose);
    }

    @JavascriptInterface
    public void isVersion402Later() {
        // nothing
    }
}

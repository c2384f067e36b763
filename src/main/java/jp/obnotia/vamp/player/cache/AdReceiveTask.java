/*
 * Main-thread Runnable that reports a received ad to the listener, using the ad captured at
 * construction, and does nothing when no listener is set.
 */
package jp.obnotia.vamp.player.cache;

import jp.obnotia.vamp.player.VAMPPlayerResultHelper;
import jp.obnotia.vamp.player.model.AdInfo;

final class AdReceiveTask implements Runnable {
    private VideoAdController loader;
    private AdInfo            ad;

    AdReceiveTask(VideoAdController loader, AdInfo ad) {
        this.loader = loader;
        this.ad = ad;
    }

    @Override
    public final void run() {
        // 受信通知
        if (loader.listener != null) {
            loader.listener.onReceive(VAMPPlayerResultHelper.newResult(ad));
        }
    }
}

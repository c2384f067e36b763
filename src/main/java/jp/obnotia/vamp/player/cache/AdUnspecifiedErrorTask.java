/*
 * Main-thread Runnable that reports an UNSPECIFIED failure for the ad it was given, which may no
 * longer be the controller's current ad when it runs.
 */
package jp.obnotia.vamp.player.cache;

import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerResultHelper;
import jp.obnotia.vamp.player.model.AdInfo;

final class AdUnspecifiedErrorTask implements Runnable {
    private VideoAdController loader;
    private AdInfo            ad;

    AdUnspecifiedErrorTask(VideoAdController loader, AdInfo ad) {
        this.loader = loader;
        this.ad = ad;
    }

    @Override
    public final void run() {
        if (loader.listener != null) {
            loader.listener.onFail(
                    VAMPPlayerResultHelper.newResult(ad),
                    VAMPPlayerError.UNSPECIFIED);
        }
    }
}

/*
 * Main-thread Runnable that reports CACHE_SERVICE_ERROR for the download callback's ad after a
 * download finished but its cached media could not be applied.
 */
package jp.obnotia.vamp.player.cache;

import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerResultHelper;

final class DownloadCacheErrorTask implements Runnable {
    private AdDownloadCallback owner;

    DownloadCacheErrorTask(AdDownloadCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (owner.loader.listener != null) {
            owner.loader.listener.onFail(
                    VAMPPlayerResultHelper.newResult(owner.ad),
                    VAMPPlayerError.CACHE_SERVICE_ERROR);
        }
    }
}

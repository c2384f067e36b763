/*
 * Main-thread Runnable that reports a failed media download with the same CACHE_SERVICE_ERROR code
 * as a cache failure, so the code alone does not tell the two apart.
 */
package jp.obnotia.vamp.player.cache;

import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerResultHelper;

final class DownloadFailTask implements Runnable {
    private AdDownloadCallback owner;

    DownloadFailTask(AdDownloadCallback owner) {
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

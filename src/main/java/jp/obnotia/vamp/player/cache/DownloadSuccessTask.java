/*
 * Main-thread Runnable that reports a finished and cached download as onReceive for the download
 * callback's ad, and skips this when no listener is set.
 */
package jp.obnotia.vamp.player.cache;

import jp.obnotia.vamp.player.VAMPPlayerResultHelper;

final class DownloadSuccessTask implements Runnable {
    private AdDownloadCallback owner;

    DownloadSuccessTask(AdDownloadCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (owner.loader.listener != null) {
            owner.loader.listener.onReceive(
                    VAMPPlayerResultHelper.newResult(owner.ad));
        }
    }
}

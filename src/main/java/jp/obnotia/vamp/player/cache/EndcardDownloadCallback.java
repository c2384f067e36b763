/*
 * Download listener for an ad's end card. On success it applies the cached end card to the ad; on
 * failure it only logs, and no listener is notified either way.
 */
package jp.obnotia.vamp.player.cache;

import jp.obnotia.vamp.AdResponse;
import jp.obnotia.vamp.player.model.AdInfo;
import jp.obnotia.vamp.player.model.DownloadListener;

final class EndcardDownloadCallback implements DownloadListener {
    private AdInfo ad;

    EndcardDownloadCallback(AdInfo ad) {
        this.ad = ad;
    }

    @Override
    public final void onSuccess() {
        AdResponse.logDebug("download of endcard finished...");

        VideoAdController.applyCachedEndcard(ad);
    }

    @Override
    public final void onFailure() {
        AdResponse.logDebug("download of endcard failed...");
    }
}

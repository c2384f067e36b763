/*
 * Turns a media download result for one ad into a main-thread notice. On success the cached media
 * is applied first, and the outcome is reported as a receive or as a cache error; on failure a
 * failure is reported.
 */
package jp.obnotia.vamp.player.cache;

import jp.obnotia.vamp.AdResponse;
import jp.obnotia.vamp.player.model.AdInfo;
import jp.obnotia.vamp.player.model.DownloadListener;

/**
 * このクラスはメディアファイルのダウンロード結果を処理します。
 * <p>
 * 成功・失敗の結果は非同期でアプリケーションに通知されます。
 * </p>
 */
final class AdDownloadCallback implements DownloadListener {
    final VideoAdController loader;
    final AdInfo            ad;

    AdDownloadCallback(VideoAdController loader, AdInfo adInfo) {
        this.loader = loader;
        this.ad = adInfo;
    }

    @Override
    public final void onSuccess() {
        AdResponse.logDebug("download of media finished...");

        // A finished download still ends in CACHE_SERVICE_ERROR when applyCachedMedia returns
        // false.
        if (VideoAdController.applyCachedMedia(ad)) {
            // 成功通知
            loader.mainHandler.post(new DownloadSuccessTask(this));
        } else {
            // キャッシュに失敗
            loader.mainHandler.post(new DownloadCacheErrorTask(this));
        }
    }

    @Override
    public final void onFailure() {
        AdResponse.logDebug("download of media failed...");

        // 失敗通知
        loader.mainHandler.post(new DownloadFailTask(this));
    }
}

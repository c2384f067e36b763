/*
 * Handles the outcome of a VAST request: redirects go back to the controller, a loaded response
 * becomes the controller's current ad and is prepared, and errors are logged and reported.
 */
package jp.obnotia.vamp.player.cache;

import java.net.URL;

import jp.obnotia.vamp.AdResponse;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerResultHelper;
import jp.obnotia.vamp.player.model.VastListener;
import jp.obnotia.vamp.player.model.VastParser;

/**
 * このクラスは広告リクエストの結果を処理します。
 * <p>
 * {@link VastParser} から渡されるレスポンス結果を処理します。
 * </p><p>
 * 失敗の結果はアプリケーションに通知されます。
 * </p>
 */
final class AdRequestCallback implements VastListener {
    final VideoAdController   loader;

    AdRequestCallback(VideoAdController loader) {
        this.loader = loader;
    }

    @Override
    public final void onRedirect(URL url) {
        VideoAdController.followRedirect(loader, url);
    }

    @Override
    public final void onLoaded(VastParser parser) {
        AdResponse.logDebug(toString() + ": Ad request is running...");

        // response情報の取得
        loader.ad = parser.getAds();

        // Ad network info, then the media file, then cached media are applied on the calling
        // thread before AdStartTask is posted.
        VideoAdController.selectAdNetworkInfo(loader, loader.ad);

        VideoAdController.selectMediaFile(loader, loader.ad);

        // Unlike in AdDownloadCallback, the boolean result is ignored here, so the asset download
        // posted next runs either way.
        VideoAdController.applyCachedMedia(loader.ad);

        // 成功通知
        loader.mainHandler.post(new AdStartTask(this));
    }

    @Override
    public final void onError(VastParser parser, VAMPPlayerError errorType, String message) {
        AdResponse.logWarning(errorType.toString() + " " + message);

        // 失敗通知
        if (loader.listener != null) {
            // A failure result is built from the request's own ad info, not from
            // loader.ad, which is left unchanged.
            loader.listener.onFail(VAMPPlayerResultHelper.newResult(parser.getAds()), errorType);
        }
    }
}

package jp.obnotia.vamp.player.cache;

import java.util.Map;

import jp.obnotia.vamp.player.VAMPPlayerError;

/**
 * Every event of one ad, from loading to close, as the controller reports it.
 */
public interface AdEventCallback {
    void onReceive(Map result);

    void onPlay(Map result);

    void onFail(Map result, VAMPPlayerError error);

    void onComplete(Map result);

    /**
     * click is true when the user clicked the ad before closing.
     */
    void onClose(Map result, boolean click);

    void onDownloadStart(String url);
}

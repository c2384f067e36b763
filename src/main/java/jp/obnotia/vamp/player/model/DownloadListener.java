/*
 * Callback pair telling whether a video download finished successfully or failed.
 */
package jp.obnotia.vamp.player.model;

public interface DownloadListener {
    void onSuccess();
    void onFailure();
}

/*
 * Main-thread Runnable that passes the URL of a starting download to the listener's
 * onDownloadStart, when a listener is set.
 */
package jp.obnotia.vamp.player.cache;

final class DownloadStartTask implements Runnable {
    private VideoAdController loader;
    private String            url;

    DownloadStartTask(VideoAdController loader, String url) {
        this.loader = loader;
        this.url = url;
    }

    @Override
    public final void run() {
        // ダウンロード開始通知
        if (loader.listener != null) {
            loader.listener.onDownloadStart(url);
        }
    }
}

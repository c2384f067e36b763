package jp.obnotia.vamp.player.cache;

/**
 * このクラスはメインスレッド用通知Runnableです。
 * <p>
 * 広告リクエストに成功した時の結果を非同期で通知するクラスです。
 * </p>
 */
final class AdStartTask implements Runnable {
    private AdRequestCallback owner;

    AdStartTask(AdRequestCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Always reports the controller's current ad at run time, not the value captured
        // when the task was posted.
        VideoAdController.downloadAssets(owner.loader, owner.loader.ad);
    }
}

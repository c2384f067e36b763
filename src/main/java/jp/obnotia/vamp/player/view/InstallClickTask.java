/*
 * Runnable that, when run, records an install_button event on its PlayerView.
 */
package jp.obnotia.vamp.player.view;

final class InstallClickTask implements Runnable {
    private PlayerView playerView;

    InstallClickTask(final PlayerView playerView) {
        this.playerView = playerView;
    }

    @Override
    public final void run() {
        playerView.trackEvent("install_button");
    }
}

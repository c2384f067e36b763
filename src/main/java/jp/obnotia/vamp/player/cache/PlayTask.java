package jp.obnotia.vamp.player.cache;

import jp.obnotia.vamp.player.VAMPPlayerResultHelper;

/**
 * Main-thread notification of playback start, using the controller's ad at the time the
 * task runs.
 */
final class PlayTask implements Runnable {
    private PlayerEventCallback owner;

    PlayTask(PlayerEventCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (owner.loader.listener != null) {
            owner.loader.listener.onPlay(
                    VAMPPlayerResultHelper.newResult(owner.loader.ad));
        }
    }
}

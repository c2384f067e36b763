package jp.obnotia.vamp.player.cache;

import jp.obnotia.vamp.player.VAMPPlayerResultHelper;

/**
 * Main-thread notification of playback start, using the controller's adResponse at the time the
 * task runs.
 */
final class PlayTask implements Runnable {
    private PlayerEventCallback owner;

    PlayTask(PlayerEventCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (owner.loader.failureListener != null) {
            owner.loader.failureListener.onPlay(
                    VAMPPlayerResultHelper.newResult(owner.loader.adResponse));
        }
    }
}

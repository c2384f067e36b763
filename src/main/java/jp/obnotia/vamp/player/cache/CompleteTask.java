package jp.obnotia.vamp.player.cache;

import jp.obnotia.vamp.player.VAMPPlayerResultHelper;

/**
 * Main-thread notification of playback completion, using the controller's ad at the time
 * the task runs.
 */
final class CompleteTask implements Runnable {
    private PlayerEventCallback owner;

    CompleteTask(PlayerEventCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (owner.loader.listener != null) {
            owner.loader.listener.onComplete(
                    VAMPPlayerResultHelper.newResult(owner.loader.ad));
        }
    }
}

package jp.obnotia.vamp.player.cache;

import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerResultHelper;

/**
 * Main-thread failure notification carrying the player's own error code with the controller's
 * current ad.
 */
final class PlayerFailTask implements Runnable {
    private PlayerEventCallback owner;
    private VAMPPlayerError       error;

    PlayerFailTask(PlayerEventCallback owner, VAMPPlayerError error) {
        this.owner = owner;
        this.error = error;
    }

    @Override
    public final void run() {
        if (owner.loader.listener != null) {
            owner.loader.listener.onFail(
                    VAMPPlayerResultHelper.newResult(owner.loader.ad), error);
        }
    }
}

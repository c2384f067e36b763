/*
 * Main-thread Runnable that passes a close event and its open flag to the listener, building the
 * result from the controller's ad at run time.
 */
package jp.obnotia.vamp.player.cache;

import jp.obnotia.vamp.player.VAMPPlayerResultHelper;

final class CloseTask implements Runnable {
    private PlayerEventCallback owner;
    private boolean             open;

    CloseTask(PlayerEventCallback owner, boolean open) {
        this.owner = owner;
        this.open = open;
    }

    @Override
    public final void run() {
        if (owner.loader.listener != null) {
            owner.loader.listener.onClose(
                    VAMPPlayerResultHelper.newResult(owner.loader.ad), open);
        }
    }
}

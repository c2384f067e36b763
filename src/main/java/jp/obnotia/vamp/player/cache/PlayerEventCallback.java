/*
 * Relays player events to the controller's listener by posting one task per event on the main
 * handler. Listener calls therefore happen on that handler's thread, whatever thread the player
 * reports from.
 */
package jp.obnotia.vamp.player.cache;

import jp.obnotia.vamp.player.VAMPPlayerError;

final class PlayerEventCallback implements AdPlaybackListener {
    final VideoAdController loader;

    PlayerEventCallback(VideoAdController loader) {
        this.loader = loader;
    }

    @Override
    public final void onPlay() {
        loader.mainHandler.post(new PlayTask(this));
    }

    @Override
    public final void onFail(VAMPPlayerError error) {
        loader.mainHandler.post(new PlayerFailTask(this, error));
    }

    @Override
    public final void onClose(boolean open) {
        // The close notice is only queued here, while stopSession runs at once on the calling
        // thread, so the queued task may run after the session has ended.
        loader.mainHandler.post(new CloseTask(this, open));

        // 広告表示終了
        loader.stopSession();
    }

    @Override
    public final void onComplete() {
        loader.mainHandler.post(new CompleteTask(this));
    }
}

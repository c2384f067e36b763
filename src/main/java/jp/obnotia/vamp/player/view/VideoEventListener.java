package jp.obnotia.vamp.player.view;

import jp.obnotia.vamp.player.VAMPPlayerError;

/**
 * Playback events of a VideoPlayerView, on the main thread.
 */
public interface VideoEventListener {
    /**
     * Both values are in milliseconds. At the end pos equals duration.
     */
    void onProgress(int pos, int duration);

    void onPlayerError(VAMPPlayerError error);

    void onVideoPrepared();

    void onVideoEnded();

    void onReplay();

    void onPlayUpdate();

    void onPlay();

    void onPause();
}

/*
 * Callbacks PlayerView sends its owner: prepared, control click names, errors, replay start,
 * completion with reward flag, play updates.
 */
package jp.obnotia.vamp.player.view;

import jp.obnotia.vamp.player.VAMPPlayerError;

public interface PlayerListener {
    void onPrepared();

    void onCtlClickEvent(String areaName);

    void onError(VAMPPlayerError vampPlayerError);

    void onReplayStart();

    void onCompleted(boolean canGetReward);

    void onPlayUpdate();
}

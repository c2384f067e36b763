package jp.obnotia.vamp.player;

import java.util.Map;

/**
 * Callbacks the app receives from VAMPPlayer, each delivered on the player's handler thread.
 */
public interface VAMPPlayerListener {
  void onReceive(Map result);

  void onPlay(Map result);

  void onFail(Map result, VAMPPlayerError error);

  void onComplete(Map result);

  void onClose(Map result, boolean cancelled);
}

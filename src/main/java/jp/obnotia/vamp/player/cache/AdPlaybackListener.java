/*
 * Playback events dispatched by AdBroadcastReceiver; click is true for a cancel action.
 */
package jp.obnotia.vamp.player.cache;

import jp.obnotia.vamp.player.VAMPPlayerError;

public interface AdPlaybackListener {
  void onComplete();

  void onClose(boolean click);

  void onPlay();

  void onFail(VAMPPlayerError err);

}

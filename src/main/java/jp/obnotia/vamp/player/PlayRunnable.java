/*
 * Forwards a playback-start result to the player's listener when run, skipping it when no listener
 * is set.
 */
package jp.obnotia.vamp.player;

import java.util.Map;

class PlayRunnable implements Runnable {
  private VAMPPlayer player;
  private Map result;

  PlayRunnable(VAMPPlayer player, Map result) {
    this.player = player;
    this.result = result;
  }

  @Override
  public void run() {
    if (player.listener != null) {
      player.listener.onPlay(result);
    }
  }
}

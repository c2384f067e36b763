/*
 * Forwards a completion result to the player's listener when run, skipping it when none is set;
 * the player state is left untouched.
 */
package jp.obnotia.vamp.player;

import java.util.Map;

class CompleteRunnable implements Runnable {
  private VAMPPlayer player;
  private Map result;

  CompleteRunnable(VAMPPlayer player, Map result) {
    this.player = player;
    this.result = result;
  }

  @Override
  public void run() {
    if (player.listener != null) {
      player.listener.onComplete(result);
    }
  }
}

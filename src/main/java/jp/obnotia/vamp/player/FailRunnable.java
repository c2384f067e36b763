package jp.obnotia.vamp.player;

import java.util.Map;

class FailRunnable implements Runnable {
  private VAMPPlayer player;
  private Map result;
  private VAMPPlayerError error;

  FailRunnable(VAMPPlayer player, Map result, VAMPPlayerError error) {
    this.player = player;
    this.result = result;
    this.error = error;
  }

  @Override
  public void run() {
    // Reset before notifying, so the listener can load again from IDLE inside onFail.
    player.reset();
    if (player.listener != null) {
      player.listener.onFail(result, error);
    }
  }
}

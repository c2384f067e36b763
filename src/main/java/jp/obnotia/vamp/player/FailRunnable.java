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
    if (player.listener != null) {
      player.listener.onFail(result, error);
    }
    // Reset runs after the listener so the listener still sees the failing state.
    player.reset();
  }
}

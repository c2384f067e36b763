package jp.obnotia.vamp.player;

import java.util.Map;

class ReceiveRunnable implements Runnable {
  private VAMPPlayer player;
  private Map result;

  ReceiveRunnable(VAMPPlayer player, Map result) {
    this.player = player;
    this.result = result;
  }

  @Override
  public void run() {
    // READY comes first, so show() works inside onReceive, and also when no listener is set.
    player.state = PlayerState.READY;
    if (player.listener != null) {
      player.listener.onReceive(result);
    }
  }
}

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
    // The state becomes READY even when no listener is set, so show() still works.
    if (player.listener != null) {
      player.listener.onReceive(result);
    }
    player.state = PlayerState.READY;
  }
}

package jp.obnotia.vamp.player;

import java.util.Map;

class CloseRunnable implements Runnable {
  private VAMPPlayer player;
  private Map result;
  private boolean cancelled;

  /**
   * Carries the click flag from onClose; the listener receives it as its second argument.
   */
  CloseRunnable(VAMPPlayer player, Map result, boolean cancelled) {
    this.player = player;
    this.result = result;
    this.cancelled = cancelled;
  }

  @Override
  public void run() {
    // Reset before notifying, so the listener can load the next ad from IDLE inside onClose.
    player.reset();
    if (player.listener != null) {
      player.listener.onClose(result, cancelled);
    }
  }
}

/*
 * Runs from the activity's decor view after show() has set SHOWING, and starts the controller's
 * player only if the player has not been collected, the window is attached and the state is still
 * SHOWING.
 */
package jp.obnotia.vamp.player;

import java.lang.ref.WeakReference;

import jp.obnotia.vamp.AdResponse;

class ShowRunnable implements Runnable {
  private WeakReference<VAMPPlayer> playerRef;

  public ShowRunnable(VAMPPlayer player) {
    this.playerRef = new WeakReference<>(player);
  }

  @Override
  public void run() {
    VAMPPlayer player = playerRef.get();
    if (player == null) {
      return;
    }

    // A null window token means the decor view is not attached to a window, so nothing can be
    // shown.
    if (player.activity.getWindow().getDecorView().getWindowToken() == null) {
      AdResponse.logWarning("Failed to open the interstitial window.");
      player.onFail(VAMPPlayerResultHelper.newResult(null), VAMPPlayerError.UNKNOWN);
      return;
    }

    // A reset or destroy between show() and this run moves the state off SHOWING, so the start is
    // dropped.
    if (player.state != PlayerState.SHOWING) {
      AdResponse.logDebug("Ad is not loaded yet.");
      return;
    }

    if (player.vastLoader != null) {
      player.vastLoader.startPlayer();
    }
  }
}

/*
 * Turns the end of the advertising-ID wait into a load: finishProcess runs the given load
 * listener, if one was passed.
 */
package jp.obnotia.vamp.player;

import jp.obnotia.vamp.player.cache.FinishListener;

class LoadFinishListener implements FinishListener {
  private LoadListener loadListener;

  LoadFinishListener(VAMPPlayer player, LoadListener loadListener) {
    this.loadListener = loadListener;
  }

  @Override
  public void finishProcess() {
    if (loadListener != null) {
      loadListener.onLoad();
    }
  }
}

/*
 * Single callback run when a step such as the advertising-ID wait ends.
 */
package jp.obnotia.vamp.player.cache;

import java.util.EventListener;

public interface FinishListener extends EventListener {
  void finishProcess();
}

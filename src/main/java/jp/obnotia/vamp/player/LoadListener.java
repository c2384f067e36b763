/*
 * Callback that starts the actual ad load once loading may proceed.
 */
package jp.obnotia.vamp.player;

interface LoadListener {
  void onLoad();
}

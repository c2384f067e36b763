/*
 * Player lifecycle states; PERMISSION_ERROR survives reset, while the others cycle back to IDLE.
 */
package jp.obnotia.vamp.player;

enum PlayerState {
  IDLE,
  LOADING,
  READY,
  SHOWING,
  PERMISSION_ERROR
}

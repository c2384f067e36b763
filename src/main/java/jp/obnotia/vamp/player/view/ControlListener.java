/*
 * Receives control bar events: close taps and menu picks by index.
 */
package jp.obnotia.vamp.player.view;

public interface ControlListener {
    void onClose();
    void onActionSelected(int actionId);
}

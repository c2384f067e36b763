package jp.obnotia.vamp.player.view;

/**
 * Clicks and events of an overlay, named by the tag of the area that got them.
 */
public interface CardListener {
    /**
     * areaName is the view's tag read at click time, for example "sound_off".
     */
    void onControlClick(String areaName);
}

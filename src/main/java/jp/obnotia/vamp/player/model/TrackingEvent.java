/*
 * Names the points in an ad's life that get tracked, with NONE for no event.
 */
package jp.obnotia.vamp.player.model;

public enum TrackingEvent {
    NONE,
    IMPRESSION,
    START,
    FIRST_QUARTILE,
    MIDPOINT,
    THIRD_QUARTILE,
    COMPLETE
}

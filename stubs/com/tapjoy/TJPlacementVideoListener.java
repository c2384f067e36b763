package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK's video callback (an ad service no registry serves).
 */
public interface TJPlacementVideoListener {

    void onVideoStart(TJPlacement placement);

    void onVideoError(TJPlacement placement, String message);

    void onVideoComplete(TJPlacement placement);
}

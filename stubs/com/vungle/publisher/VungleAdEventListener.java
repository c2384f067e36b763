package com.vungle.publisher;

/**
 * Stand-in for the Vungle SDK's ad event listener (an ad service no registry serves).
 */
public interface VungleAdEventListener {

    void onAdAvailabilityUpdate(String placementReferenceId, boolean isAdAvailable);

    void onAdEnd(String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked);

    void onAdStart(String placementReferenceId);

    void onUnableToPlayAd(String placementReferenceId, String reason);
}

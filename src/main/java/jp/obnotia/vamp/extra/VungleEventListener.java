package jp.obnotia.vamp.extra;

/**
 * The app's listener for the Vungle SDK's ad events; {@link Vungle} calls it on its handler thread.
 */
public interface VungleEventListener {

    /**
     * Called per placement when its availability changes, with the Vungle placement reference id.
     */
    void onAdAvailabilityUpdate(String placementReferenceId, boolean isAdAvailable);

    void onAdEnd(String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked);

    void onAdStart(String placementReferenceId);

    void onUnableToPlayAd(String placementReferenceId, String reason);
}

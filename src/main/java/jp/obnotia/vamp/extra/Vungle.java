/*
 * Keeps one process-wide facade over the Vungle publisher SDK, and most calls pass straight
 * through to the VunglePub instance fetched once in the constructor. Event delivery is the part
 * with state: the app registers one VungleEventListener, and the facade gives the SDK an internal
 * VungleAdEventListener proxy in its place. The proxy re-posts each SDK callback through a Handler
 * and forwards it to whichever listener is stored at the moment the posted task runs. The
 * listener-management methods keep the stored listener and the proxy in step, nulling both so that
 * a later getProxy call builds a fresh proxy.
 */
package jp.obnotia.vamp.extra;

import android.content.Context;
import android.os.Handler;

import com.vungle.publisher.AdConfig;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VungleInitListener;
import com.vungle.publisher.VunglePub;

/**
 * Wrapper through which the app interacts with the Vungle SDK.
 * Most methods delegate to {@link com.vungle.publisher.VunglePub}.
 */
public class Vungle {

    /**
     * Once getInstance creates it, the object is held for the rest of the process, because nothing
     * shown resets this field.
     */
    private static Vungle sVungle = null;
    private VunglePub mVunglePub;
    /**
     * The app's listener. The proxy reads it afresh for each event, so while it is null, events
     * are dropped without notice.
     */
    VungleEventListener mEventListener;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, which is
     * the first caller of getInstance. Every forwarded event runs on that thread, and building it
     * on a thread without a Looper throws.
     */
    Handler handler = new Handler();

    private Vungle() {
        mVunglePub = VunglePub.getInstance();
    }

    /**
     * @return a lazily-created singleton instance of {@link Vungle}.
     */
    public static Vungle getInstance() {
        // Only the first call creates the instance, and later calls return the same object, so
        // every caller shares one handler, one listener and one proxy.
        if (sVungle == null) {
            sVungle = new Vungle();
        }
        return sVungle;
    }

    /** @see com.vungle.publisher.VunglePub#addEventListeners(com.vungle.publisher.VungleAdEventListener...) */
    public void addEventListeners(VungleEventListener eventListener) {
        // The old proxy leaves the SDK before a new one is built, else each SDK event would reach
        // the listener once per proxy. Other listeners added to the SDK directly stay.
        if (mVungleAdEventListenerProxy != null) {
            mVunglePub.removeEventListeners(mVungleAdEventListenerProxy);
        }
        // Nulling the proxy field makes the getProxy call below build a new proxy, so the SDK is
        // handed an object it has not seen before.
        mEventListener = null;
        mVungleAdEventListenerProxy = null;
        mEventListener = eventListener;
        mVunglePub.addEventListeners(getProxy());
    }

    /** @see com.vungle.publisher.VunglePub#clearAndSetEventListeners(com.vungle.publisher.VungleAdEventListener...) */
    public void clearAndSetEventListeners(VungleEventListener eventListener) {
        // The old proxy is not removed first, because the SDK's clear-and-set call is asked to
        // drop all its listeners before it adds the new proxy.
        mEventListener = null;
        mVungleAdEventListenerProxy = null;
        mEventListener = eventListener;
        mVunglePub.clearAndSetEventListeners(getProxy());
    }

    /** @see com.vungle.publisher.VunglePub#clearEventListeners() */
    public void clearEventListeners() {
        // This clears every SDK listener, not only this facade's proxy. To drop just this facade's
        // registration, call removeEventListeners instead.
        mVunglePub.clearEventListeners();
        mEventListener = null;
        mVungleAdEventListenerProxy = null;
    }

    /** @see com.vungle.publisher.VunglePub#getGlobalAdConfig() */
    public AdConfig getGlobalAdConfig() {
        return mVunglePub.getGlobalAdConfig();
    }

    private VungleAdEventListener mVungleAdEventListenerProxy;

    /**
     * Builds the proxy lazily and returns that same object until a listener method nulls the
     * field. Code that registers the returned proxy itself shares it with this facade, so
     * removeEventListeners would unregister it there too.
     */
    public VungleAdEventListener getProxy() {
        if (mVungleAdEventListenerProxy == null) {
            mVungleAdEventListenerProxy = new VungleAdEventListener() {

                @Override
                public void onAdAvailabilityUpdate(final String placementReferenceId, final boolean isAdAvailable) {
                    // SDK callbacks are posted rather than called directly, so the app listener
                    // runs on the Handler's thread, in posting order. The parameters are final so
                    // that the Runnable can capture them.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The listener is checked when the task runs, not when the event
                            // arrived. For example, if clearEventListeners runs after an onAdEnd
                            // is posted but before the task runs, that onAdEnd is dropped.
                            if (mEventListener != null) {
                                mEventListener.onAdAvailabilityUpdate(placementReferenceId, isAdAvailable);
                            }
                        }
                    });
                }

                @Override
                public void onAdEnd(final String placementReferenceId, final boolean wasSuccessFulView, final boolean wasCallToActionClicked) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mEventListener != null) {
                                mEventListener.onAdEnd(placementReferenceId, wasSuccessFulView, wasCallToActionClicked);
                            }
                        }
                    });
                }

                @Override
                public void onAdStart(final String placementReferenceId) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mEventListener != null) {
                                mEventListener.onAdStart(placementReferenceId);
                            }
                        }
                    });
                }

                @Override
                public void onUnableToPlayAd(final String placementReferenceId, final String reason) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mEventListener != null) {
                                mEventListener.onUnableToPlayAd(placementReferenceId, reason);
                            }
                        }
                    });
                }
            };
        }

        return mVungleAdEventListenerProxy;
    }

    /** @see com.vungle.publisher.VunglePub#init(android.content.Context, String, String[], com.vungle.publisher.VungleInitListener) */
    public void init(Context context, String vungleAppId, String[] placementReferenceIds,
            VungleInitListener vungleInitListener) {
        mVunglePub.init(context, vungleAppId, placementReferenceIds, vungleInitListener);
    }

    /** @see com.vungle.publisher.VunglePub#isAdPlayable(String) */
    public boolean isAdPlayable(String placementReferenceId) {
        return mVunglePub.isAdPlayable(placementReferenceId);
    }

    /** @see com.vungle.publisher.VunglePub#isInitialized() */
    public boolean isInitialized() {
        return mVunglePub.isInitialized();
    }

    /** @see com.vungle.publisher.VunglePub#loadAd(String) */
    public void loadAd(String placementReferenceId) {
        mVunglePub.loadAd(placementReferenceId);
    }

    /** @see com.vungle.publisher.VunglePub#playAd(String, com.vungle.publisher.AdConfig) */
    public void playAd(String placementReferenceId, AdConfig localAdConfig) {
        mVunglePub.playAd(placementReferenceId, localAdConfig);
    }

    /**
     * Unlike clearEventListeners, this removes only this facade's proxy from the SDK and leaves
     * other SDK listeners registered. If no proxy exists, it just resets both fields.
     */
    public void removeEventListeners() {
        if (mVungleAdEventListenerProxy != null) {
            mVunglePub.removeEventListeners(mVungleAdEventListenerProxy);
        }
        mEventListener = null;
        mVungleAdEventListenerProxy = null;
    }

}

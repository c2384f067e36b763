/*
 * init, loadAd and playAd queue their work on one daemon thread and answer only through listeners.
 * init records the placement ids unless the app id is null or empty. loadAd makes a recorded
 * placement playable once initialized. playAd removes the placement again and reports a start and
 * a completed view, or reports that it cannot play.
 */
package com.vungle.publisher;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the Vungle SDK's entry point (an ad service no registry serves). It keeps the
 * placements given to init; a loaded placement becomes playable, and playing it reports start and
 * end. Like an SDK, it reports on its own thread, not on the caller's.
 */
public class VunglePub {

    private static final VunglePub INSTANCE = new VunglePub();

    private final ExecutorService sdkThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "VunglePub");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final List<VungleAdEventListener> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> placements = ConcurrentHashMap.newKeySet();
    private final Set<String> playable = ConcurrentHashMap.newKeySet();
    private final AdConfig globalAdConfig = new AdConfig();
    private volatile boolean initialized;

    public static VunglePub getInstance() {
        return INSTANCE;
    }

    /** Fails when the app id is empty. */
    public void init(Context context, final String appId, final String[] placementReferenceIds,
            final VungleInitListener listener) {
        sdkThread.execute(new Runnable() {
            @Override
            public void run() {
                if (appId == null || appId.isEmpty()) {
                    listener.onFailure(new IllegalArgumentException("no app id"));
                    return;
                }
                placements.addAll(Arrays.asList(placementReferenceIds));
                initialized = true;
                listener.onSuccess();
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public AdConfig getGlobalAdConfig() {
        return globalAdConfig;
    }

    /** A placement that init named becomes playable; others stay unavailable. */
    public void loadAd(final String placement) {
        sdkThread.execute(new Runnable() {
            @Override
            public void run() {
                boolean available = initialized && placements.contains(placement);
                if (available) {
                    playable.add(placement);
                }
                for (VungleAdEventListener l : listeners) {
                    l.onAdAvailabilityUpdate(placement, available);
                }
            }
        });
    }

    public boolean isAdPlayable(String placement) {
        return playable.contains(placement);
    }

    /** Plays a loaded placement once: start, then a complete view; an unloaded one can't play. */
    public void playAd(final String placement, AdConfig adConfig) {
        sdkThread.execute(new Runnable() {
            @Override
            public void run() {
                if (!playable.remove(placement)) {
                    for (VungleAdEventListener l : listeners) {
                        l.onUnableToPlayAd(placement, "no ad loaded for " + placement);
                    }
                    return;
                }
                for (VungleAdEventListener l : listeners) {
                    l.onAdStart(placement);
                }
                for (VungleAdEventListener l : listeners) {
                    l.onAdEnd(placement, true, false);
                }
            }
        });
    }

    public void addEventListeners(VungleAdEventListener... eventListeners) {
        listeners.addAll(Arrays.asList(eventListeners));
    }

    public void clearAndSetEventListeners(VungleAdEventListener... eventListeners) {
        listeners.clear();
        addEventListeners(eventListeners);
    }

    public void clearEventListeners() {
        listeners.clear();
    }

    public void removeEventListeners(VungleAdEventListener... eventListeners) {
        listeners.removeAll(Arrays.asList(eventListeners));
    }
}

package jp.obnotia.vamp.player.model;

import android.os.AsyncTask;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.obnotia.vamp.util.HttpUrlConnectionTask;

/**
 * One VAST ad as parsed, the media and end card chosen for this device, and the playback state
 * that decides which VAST tracking URLs are requested.
 */
public final class AdInfo implements Serializable {
    /** Spot id of this SDK's entries in the disk cache. */
    private static final String CACHE_DIR = "vamp";

    private final List<AdConfiguration> mediaFiles = new ArrayList<>();
    private final List<AdNetworkInfo> companions = new ArrayList<>();
    private final List<URL> impressions = new ArrayList<>();
    private final List<URL> errors = new ArrayList<>();
    private final List<URL> clickTrackings = new ArrayList<>();
    private final List<ProgressEvent> progressEvents = new ArrayList<>();
    private final HashMap<String, ArrayList<URL>> trackingUrls = new HashMap<>();
    private final ArrayList<ProgressEvent> progressSent = new ArrayList<>();
    private String clickThrough;
    private String linkText;
    private String linkUrl;
    private AdNetworkInfo adNetworkInfo;
    private String mediaUrl;
    private String mediaPath;
    private String endcardPath;
    private long position;
    private TrackingEvent currentEvent = TrackingEvent.NONE;

    /**
     * The live list, not a copy: changes made through it show here.
     */
    public List<AdConfiguration> getMediaFiles() {
        return mediaFiles;
    }

    public List<AdNetworkInfo> getCompanions() {
        return companions;
    }

    public List<URL> getImpressions() {
        return impressions;
    }

    public List<URL> getErrors() {
        return errors;
    }

    public List<URL> getClickTrackings() {
        return clickTrackings;
    }

    public List<ProgressEvent> getProgressEvents() {
        return progressEvents;
    }

    public Map<String, ArrayList<URL>> getTrackingUrls() {
        return trackingUrls;
    }

    public void setClickThrough(String clickThrough) {
        this.clickThrough = clickThrough;
    }

    /** Where a click leads: the end card's link when one was chosen, else the video's click-through. */
    public String getClickUrl() {
        return linkUrl != null ? linkUrl : clickThrough;
    }

    public void setLinkText(String linkText) {
        this.linkText = linkText;
    }

    public String getButtonText() {
        return linkText;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    public void setAdNetworkInfo(AdNetworkInfo adNetworkInfo) {
        this.adNetworkInfo = adNetworkInfo;
    }

    public String getCacheDir() {
        return CACHE_DIR;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    /** The cached video file, else its URL. */
    public String getVideoUrl() {
        return mediaPath != null ? mediaPath : mediaUrl;
    }

    public void setEndcardPath(String endcardPath) {
        this.endcardPath = endcardPath;
    }

    /** The cached end-card image shown over the video when it has ended. */
    public String getThumbnailPath() {
        return endcardPath;
    }

    /** The last frame is cached under the video's URL, in this ad's cache folder. */
    public String getCacheName() {
        return mediaUrl;
    }

    public String getThumbnailUrl() {
        return CACHE_DIR;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public long getResumePosition() {
        return position;
    }

    public TrackingEvent getCurrentEvent() {
        return currentEvent;
    }

    /** The video's end counts as complete once the third quartile has passed. */
    public boolean hasReached(TrackingEvent event) {
        // Relies on TrackingEvent being declared in playback order, since compareTo follows
        // declaration order.
        if (event == TrackingEvent.COMPLETE) {
            event = TrackingEvent.THIRD_QUARTILE;
        }
        return currentEvent.compareTo(event) >= 0;
    }

    public void resetEvents() {
        // After a reset, each progress URL can be requested once more.
        currentEvent = TrackingEvent.NONE;
        progressSent.clear();
    }

    public void trackImpression() {
        // Every call requests all impression URLs again and sets the state back to IMPRESSION.
        send(impressions);
        currentEvent = TrackingEvent.IMPRESSION;
    }

    public void trackStart() {
        track("start", TrackingEvent.START);
    }

    public void trackFirstQuartile() {
        track("firstQuartile", TrackingEvent.FIRST_QUARTILE);
    }

    public void trackMidpoint() {
        track("midpoint", TrackingEvent.MIDPOINT);
    }

    public void trackThirdQuartile() {
        track("thirdQuartile", TrackingEvent.THIRD_QUARTILE);
    }

    public void trackComplete() {
        track("complete", TrackingEvent.COMPLETE);
    }

    public void trackPause() {
        // A VAST ad without a "pause" entry gives null here, which send ignores.
        send(trackingUrls.get("pause"));
    }

    public void trackPlay() {
        send(trackingUrls.get("resume"));
    }

    /**
     * The app went to the background while the video played. The player's pause already sent the
     * VAST "pause"; VAST has no event of its own for this, so nothing more is requested.
     */
    public void trackSuspend() {
    }

    public void trackClick() {
        send(clickTrackings);
    }

    /** Each progress URL once, when the position passes its offset in seconds or in percent. */
    public void trackProgress(int posMs, int percent) {
        // A non-negative offsetSeconds wins over the percent. When both are negative the event
        // never fires. Example: offsetSeconds 5 fires once posMs reaches 5000.
        for (ProgressEvent e : progressEvents) {
            boolean due = e.offsetSeconds >= 0 ? posMs >= e.offsetSeconds * 1000 : e.offsetPercent >= 0 && percent >= e.offsetPercent;
            if (due && !progressSent.contains(e)) {
                progressSent.add(e);
                send(Collections.singletonList(e.url));
            }
        }
    }

    public void release() {
        // Tracking URLs and playback state are kept, so tracking calls still work after this.
        mediaFiles.clear();
        companions.clear();
        adNetworkInfo = null;
    }

    private void track(String name, TrackingEvent event) {
        send(trackingUrls.get(name));
        // The state is set even when the event comes earlier than the current one.
        currentEvent = event;
    }

    /**
     * A null list, as for a missing tracking name, sends nothing.
     */
    private static void send(List<URL> urls) {
        if (urls == null) {
            return;
        }
        for (URL url : urls) {
            // Requests go to the shared thread pool, not the serial default executor, so they run
            // in parallel and in no set order. No callback is given, and results are not checked.
            new HttpUrlConnectionTask(url.toString(), null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    }
}

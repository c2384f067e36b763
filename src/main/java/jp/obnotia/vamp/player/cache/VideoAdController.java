/*
 * Takes one video ad from VAST text to playback. handleResponseHeaders builds player settings from
 * response headers and hands the document to a VastParser whose callback holds this controller.
 * followRedirect fetches further documents through ResponseTask. The static selectors pick the
 * companion and the media file sized closest to the screen, and downloadAssets then serves both
 * from the disk cache or downloads them. startPlayer launches the player activity and listens for
 * its broadcasts under a per-controller id until stopSession or release.
 */
package jp.obnotia.vamp.player.cache;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.obnotia.vamp.AdResponse;
import jp.obnotia.vamp.util.ErrorLogger;
import jp.obnotia.vamp.player.VAMPPlayerActivity;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerResultHelper;
import jp.obnotia.vamp.player.model.AdConfiguration;
import jp.obnotia.vamp.player.model.AdInfo;
import jp.obnotia.vamp.player.model.AdNetworkInfo;
import jp.obnotia.vamp.player.model.VastParser;
import jp.obnotia.vamp.player.model.VideoDownloadTask;

/**
 * 動画広告配信用の関数が全て集まったコントローラークラス。
 */
public final class VideoAdController {
    /**
     * Only media files whose declared type is in this list take part in the size match in
     * selectMediaFile.
     */
    static final List supportedMimeTypes = Arrays.asList("video/mp4", "video/3gpp");
    Activity activity;
    AdEventCallback listener;
    AdInfo ad;
    /**
     * Set by followRedirect and cancelled at the start of each handleResponseHeaders call.
     */
    ResponseTask downloadTask;
    private VastParser parser;
    /**
     * Fixed for the controller's lifetime; it is given both to the receiver and to the player
     * intent so the two sides match.
     */
    private long broadcastId;
    private AdConfig playerSettings;
    private String lastUrl = null;
    /**
     * A no-argument Handler binds to the Looper of the constructing thread, so the controller must
     * be created on a thread that has one; posted tasks run there.
     */
    Handler mainHandler = new Handler();
    private AdBroadcastReceiver receiver;
    private AdPlaybackListener playbackListener;

    /**
     * Wraps this controller in playbackListener and takes a new broadcast id from
     * AdBroadcastReceiver.
     */
    public VideoAdController(Activity activity) {
        this.playbackListener = new PlayerEventCallback(this);
        this.activity = activity;
        this.broadcastId = AdBroadcastReceiver.newBroadcastId();
    }

    /**
     * レスポンスヘッダを解析。
     * @param headers レスポンス情報。
     */
    void handleResponseHeaders(Map headers, String vast) {
        // Cancel any redirect fetch still running before this document replaces the parser.
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        // Settings start fresh on every call, so values from an earlier response are not carried
        // over.
        playerSettings = new AdConfig();
        // Each header value is read as a List whose first element is the string. A missing key
        // leaves the default, and a value that fails to cast or parse is logged as a server-error
        // warning without stopping the load.
        if (headers != null) {
            if (headers.containsKey("X-AdVideo-Soundenabled")) {
                try {
                    String soundEnabled = (String) ((List) headers.get("X-AdVideo-Soundenabled")).get(0);
                    // Only the exact string "1" turns sound on; "0", "true" or any other value
                    // turns it off.
                    if (soundEnabled.equals("1")) {
                        playerSettings.setSoundEnabled(true);
                    } else {
                        playerSettings.setSoundEnabled(false);
                    }
                } catch (Exception ex) {
                    ErrorLogger.logWarning(VAMPPlayerError.SERVER_ERROR.toString(), ex);
                }
            }
            if (headers.containsKey("X-AdVideo-Skipoffset")) {
                try {
                    String timer = (String) ((List) headers.get("X-AdVideo-Skipoffset")).get(0);
                    Integer.valueOf(timer).intValue();
                } catch (Exception ex) {
                    ErrorLogger.logWarning(VAMPPlayerError.SERVER_ERROR.toString(), ex);
                }
            }
            if (headers.containsKey("X-Errorurl")) {
                try {
                    new URL((String) ((List) headers.get("X-Errorurl")).get(0));
                } catch (Exception ex) {
                    ErrorLogger.logWarning(VAMPPlayerError.SERVER_ERROR.toString(), ex);
                }
            }
            if (headers.containsKey("X-Refreshtime")) {
                try {
                    Integer.valueOf((String) ((List) headers.get("X-Refreshtime")).get(0)).intValue();
                } catch (Exception ex) {
                    ErrorLogger.logWarning(VAMPPlayerError.SERVER_ERROR.toString(), ex);
                }
            }
        }
        // A document a wrapper led to (it came with headers) keeps the wrapper's impressions and
        // tracking; a new load starts a new ad.
        parser = headers != null && parser != null
                ? new VastParser(parser.getAds())
                : new VastParser();
        // The listener is set before parse so it is in place for whatever parse reports.
        parser.setListener(new AdRequestCallback(this));
        parser.parse(vast);
    }

    /**
     * Builds the request URL through AdResponse from the activity and the given URL, then runs a
     * ResponseTask with an AdCache callback on TaskExecutor. Storing the task in downloadTask lets
     * the next handleResponseHeaders cancel it. A malformed URL is only logged and no request is
     * made.
     */
    static void followRedirect(VideoAdController controller, URL url) {
        try {
            URL requestUrl = AdResponse.buildRequestUrl(controller.activity, url);
            controller.downloadTask = new ResponseTask(requestUrl, new AdCache(controller));
            // The task gets a single empty string argument; the URL travels in its constructor.
            TaskExecutor.executeTask(controller.downloadTask, new String[]{""});
        } catch (MalformedURLException ex) {
            AdResponse.logError(ex.getMessage());
        }
    }

    /**
     * Returns true and points the ad at the cached file only when the selected companion has a
     * non-empty endcard URL already in the ad's cache directory. With no companion, an empty URL
     * or a cache miss, it returns false and changes nothing.
     */
    static boolean applyCachedEndcard(AdInfo ad) {
        boolean updated = false;
        AdNetworkInfo adNetworkInfo = ad.getAdNetworkInfo();
        if (adNetworkInfo != null) {
            String endcardUrl = adNetworkInfo.getEndcardUrl();
            if ((endcardUrl != null) && (endcardUrl.length() > 0) && AdCache.contains(endcardUrl, ad.getCacheDir())) {
                updated = true;
                ad.setEndcardPath(AdCache.getCachePath(endcardUrl, ad.getCacheDir()));
            }
        }
        return updated;
    }

    /**
     * 優先指定されたもの、なければ画面サイズに最も近いものを選択する。
     */
    static void selectAdNetworkInfo(VideoAdController controller, AdInfo ad) {
        // A preferred companion is taken at once. Otherwise best keeps the sized companion with
        // the smallest calculatePriority value, and a tie keeps the earlier one. For example,
        // values 3.0, 1.5, 2.0 leave the 1.5 companion.
        double minDistance = Double.POSITIVE_INFINITY;
        AdNetworkInfo best = null;
        Iterator<AdNetworkInfo> iterator = ad.getCompanions().iterator();
        AdNetworkInfo selected;
        while (true) {
            if (!iterator.hasNext()) {
                selected = best;
                break;
            }
            selected = iterator.next();
            if (selected.isPreferred()) {
                break;
            }
            int width = selected.getWidth();
            int height = selected.getHeight();
            // Companions with zero or negative width or height never compete.
            if (width > 0 && height > 0) {
                double distance = AdCache.calculatePriority(controller.activity, width, height);
                if (distance < minDistance) {
                    minDistance = distance;
                } else {
                    // A farther candidate is swapped for best, so the assignment below leaves best
                    // unchanged.
                    selected = best;
                }
                best = selected;
            }
        }
        // With no preferred or sized companion, fall back to the first one in the list.
        if (selected == null && ad.getCompanions() != null && !ad.getCompanions().isEmpty()) {
            selected = ad.getCompanions().get(0);
        }
        if (selected != null) {
            String linkUrl = selected.getLinkUrl();
            String selectedLastUrl = selected.getLastUrl();
            String endcardUrl = selected.getEndcardUrl();
            // The last URL is offered without force, so setLastUrl keeps any non-empty one already
            // set. The link URL is copied to the ad only when there is no last URL and both
            // endcard and link are non-empty.
            if (selectedLastUrl != null && selectedLastUrl.length() > 0) {
                controller.setLastUrl(selectedLastUrl, false);
            } else if (endcardUrl != null && endcardUrl.length() > 0 && linkUrl != null && linkUrl.length() > 0) {
                ad.setLinkUrl(linkUrl);
            }
        }
        // Stored even when null; applyCachedEndcard and downloadAssets then skip the endcard.
        ad.setAdNetworkInfo(selected);
    }

    /**
     * Returns true and sets the ad's media path when the chosen media URL is already in the ad's
     * cache directory; otherwise it leaves the ad unchanged.
     */
    static boolean applyCachedMedia(AdInfo ad) {
        boolean updated = false;
        String mediaUrl = ad.getMediaUrl();
        if (AdCache.contains(mediaUrl, ad.getCacheDir())) {
            updated = true;
            ad.setMediaPath(AdCache.getCachePath(mediaUrl, ad.getCacheDir()));
        }
        return updated;
    }

    /**
     * Unregisters the current receiver, if any, and clears it, so a second call does nothing.
     */
    final void stopSession() {
        if (receiver != null) {
            receiver.unregister();
            receiver = null;
        }
    }

    /**
     * 対応する形式のうち画面サイズに最も近いメディアファイルを選択する。
     */
    static void selectMediaFile(VideoAdController controller, AdInfo ad) {
        // Uses the same nearest-size rule as selectAdNetworkInfo, limited to supported MIME types
        // with positive dimensions; there is no preferred flag here.
        double minDistance = Double.POSITIVE_INFINITY;
        AdConfiguration best = null;
        for (AdConfiguration mediaFile : ad.getMediaFiles()) {
            String mimeType = mediaFile.getType();
            String url = mediaFile.getUrl().toString();
            if (supportedMimeTypes.contains(mimeType) && url != null) {
                int width = mediaFile.getWidth();
                int height = mediaFile.getHeight();
                if (width > 0 && height > 0) {
                    double distance = AdCache.calculatePriority(controller.activity, width, height);
                    if (distance < minDistance) {
                        minDistance = distance;
                    } else {
                        mediaFile = best;
                    }
                    best = mediaFile;
                }
            }
        }
        // If no file qualified, the first media file is used whatever its type. The chosen file's
        // URL becomes the ad's media URL, which applyCachedMedia and downloadAssets read.
        ad.setMediaUrl((best == null && ad.getMediaFiles() != null && !ad.getMediaFiles().isEmpty()
                ? ad.getMediaFiles().get(0) : best)
                .getUrl().toString());
    }

    /**
     * Reads the companion and media URL that the selectors set, so it runs after them. The endcard
     * and the media are handled independently: an endcard error is only logged and the media step
     * still runs.
     */
    static void downloadAssets(VideoAdController controller, AdInfo ad) {
        // Without a usable cache nothing is downloaded; the listener is told only if one
        // is set.
        if (!AdCache.initDiskCache(controller.activity)) {
            if (controller.listener != null) {
                controller.listener.onFail(VAMPPlayerResultHelper.newResult(ad), VAMPPlayerError.CACHE_SERVICE_ERROR);
            }
        } else {
            // Fetch the endcard only when it is not already cached; EndcardDownloadCallback gets
            // the result for this ad.
            if (!applyCachedEndcard(ad)) {
                AdNetworkInfo adNetworkInfo = ad.getAdNetworkInfo();
                if (adNetworkInfo != null) {
                    String endcardUrl = adNetworkInfo.getEndcardUrl();
                    if (endcardUrl != null && endcardUrl.length() > 0) {
                        VideoDownloadTask task = new VideoDownloadTask(
                                ad.getCacheDir(), new EndcardDownloadCallback(ad));
                        try {
                            AdResponse.logDebug("download of endcard started...");
                            TaskExecutor.executeTask(task, new String[]{endcardUrl});
                        } catch (Exception ex) {
                            ErrorLogger.logError(VAMPPlayerError.UNSPECIFIED.toString(), ex);
                        }
                    }
                }
            }
            // Cached media skips the download, and AdReceiveTask is posted to mainHandler at once.
            if (applyCachedMedia(ad)) {
                controller.mainHandler.post(new AdReceiveTask(controller, ad));
            } else {
                VideoDownloadTask task = new VideoDownloadTask(
                        ad.getCacheDir(), new AdDownloadCallback(controller, ad));
                try {
                    String mediaUrl = ad.getMediaUrl();
                    // DownloadStartTask is posted before the download is queued. If starting the
                    // task throws, the error is logged and AdUnspecifiedErrorTask is posted, after
                    // DownloadStartTask has already gone out.
                    controller.mainHandler.post(new DownloadStartTask(controller, mediaUrl));
                    AdResponse.logDebug("download of media started...");
                    TaskExecutor.executeTask(task, new String[]{mediaUrl});
                } catch (Exception ex) {
                    ErrorLogger.logError(VAMPPlayerError.UNSPECIFIED.toString(), ex);
                    controller.mainHandler.post(new AdUnspecifiedErrorTask(controller, ad));
                }
            }
        }
    }

    /**
     * The earlier receiver is unregistered first so that only one listens at a time. The new
     * receiver uses the same broadcastId that goes into the intent, which ties the player
     * activity's broadcasts to playbackListener. The ad, settings and last URL travel together as
     * one AdSession extra.
     */
    public final void startPlayer() {
        stopSession();
        receiver = new AdBroadcastReceiver(broadcastId, playbackListener);
        receiver.register(activity);
        Intent intent = new Intent(activity, VAMPPlayerActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("jp.obnotia.vamp.player.AdConfigurationKey",
                new AdSession(ad, playerSettings, lastUrl));
        intent.putExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier", broadcastId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        activity.startActivity(intent);
    }

    /**
     * Null headers give default settings and a fresh parser, so any ad chain from an earlier load
     * is dropped.
     */
    public final void loadAd(String vast) {
        handleResponseHeaders(null, vast);
    }

    /**
     * Without forceUpdate, a non-empty stored URL is kept. For example, with "a" stored,
     * setLastUrl("b", false) leaves "a", while setLastUrl("b", true) stores "b". A null or empty
     * stored URL is always replaced.
     */
    public final void setLastUrl(String lastUrl, boolean forceUpdate) {
        if (!forceUpdate) {
            if (this.lastUrl != null && this.lastUrl.length() > 0) {
                return;
            }
        }
        this.lastUrl = lastUrl;
    }

    public final void setListener(AdEventCallback listener) {
        this.listener = listener;
    }

    /**
     * Unregisters the receiver, releases and drops the ad, and clears the settings and listener.
     */
    public final void release() {
        stopSession();
        if (ad != null) {
            ad.release();
            ad = null;
        }
        playerSettings = null;
        listener = null;
    }
}

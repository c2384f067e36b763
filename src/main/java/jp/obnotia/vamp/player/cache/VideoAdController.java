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

/**
 * 動画広告配信用の関数が全て集まったコントローラークラス。
 */
public final class VideoAdController {
    static final List supportedMimeTypes = Arrays.asList("video/mp4", "video/3gpp");
    Activity activity;
    AdEventCallback failureListener;
    jp.obnotia.vamp.player.model.AdInfo adResponse;
    ResponseTask downloadTask;
    private jp.obnotia.vamp.player.model.VastParser request;
    private long broadcastId;
    private AdConfig playerSettings;
    private String lastUrl = null;
    Handler mainHandler = new Handler();
    private AdBroadcastReceiver sessionTimer;
    private AdPlaybackListener callback;

    public VideoAdController(Activity activity) {
        this.callback = new PlayerEventCallback(this);
        this.activity = activity;
        this.broadcastId = AdBroadcastReceiver.newBroadcastId();
    }

    /**
     * レスポンスヘッダを解析。
     * @param responseMap レスポンス情報。
     */
    void handleResponseHeaders(Map responseMap, String adSpot) {
        // Any download still running from an earlier load is cancelled before settings are
        // rebuilt, so it cannot deliver a stale result.
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        // Settings are replaced on every load, so sound setting from a previous response never
        // carries over.
        playerSettings = new AdConfig();
        if (responseMap != null) {
            if (responseMap.containsKey("X-AdVideo-Soundenabled")) {
                try {
                    // Only the first header value is read; any cast or missing-value error is
                    // logged and the default setting stays.
                    String soundEnabled = (String) ((List) responseMap.get("X-AdVideo-Soundenabled")).get(0);
                    // Exactly "1" enables sound; any other value disables it.
                    if (soundEnabled.equals("1")) {
                        playerSettings.setSoundEnabled(true);
                    } else {
                        playerSettings.setSoundEnabled(false);
                    }
                } catch (Exception ex) {
                    ErrorLogger.logWarning(VAMPPlayerError.SERVER_ERROR.toString(), ex);
                }
            }
            if (responseMap.containsKey("X-AdVideo-Skipoffset")) {
                try {
                    String timer = (String) ((List) responseMap.get("X-AdVideo-Skipoffset")).get(0);
                    // The skip offset, error URL and refresh time are only checked for parsing;
                    // bad values are logged and not stored.
                    Integer.valueOf(timer).intValue();
                } catch (Exception ex) {
                    ErrorLogger.logWarning(VAMPPlayerError.SERVER_ERROR.toString(), ex);
                }
            }
            if (responseMap.containsKey("X-Errorurl")) {
                try {
                    new URL((String) ((List) responseMap.get("X-Errorurl")).get(0));
                } catch (Exception ex) {
                    ErrorLogger.logWarning(VAMPPlayerError.SERVER_ERROR.toString(), ex);
                }
            }
            if (responseMap.containsKey("X-Refreshtime")) {
                try {
                    Integer.valueOf((String) ((List) responseMap.get("X-Refreshtime")).get(0)).intValue();
                } catch (Exception ex) {
                    ErrorLogger.logWarning(VAMPPlayerError.SERVER_ERROR.toString(), ex);
                }
            }
        }
        // A document a wrapper led to (it came with headers) keeps the wrapper's impressions and
        // tracking; a new load starts a new ad.
        request = responseMap != null && request != null
                ? new jp.obnotia.vamp.player.model.VastParser(request.getAds())
                : new jp.obnotia.vamp.player.model.VastParser();
        request.setListener(new AdRequestCallback(this));
        request.parse(adSpot);
    }

    static void followRedirect(VideoAdController controller, URL url) {
        try {
            URL requestUrl = AdResponse.buildRequestUrl(controller.activity, url);
            controller.downloadTask = new ResponseTask(requestUrl, new AdCache(controller));
            TaskExecutor.executeTask(controller.downloadTask, new String[]{""});
        } catch (MalformedURLException ex) {
            AdResponse.logError(ex.getMessage());
        }
    }

    static boolean applyCachedEndcard(jp.obnotia.vamp.player.model.AdInfo adResponse) {
        boolean updated = false;
        jp.obnotia.vamp.player.model.AdNetworkInfo adNetworkResponse = adResponse.getAdNetworkInfo();
        if (adNetworkResponse != null) {
            String endcardUrl = adNetworkResponse.getEndcardUrl();
            // The endcard path is set only when a non-empty URL is already in the cache directory;
            // the return value tells the caller whether a download is needed.
            if ((endcardUrl != null) && (endcardUrl.length() > 0) && AdCache.contains(endcardUrl, adResponse.getCacheDir())) {
                updated = true;
                adResponse.setEndcardPath(AdCache.getCachePath(endcardUrl, adResponse.getCacheDir()));
            }
        }
        return updated;
    }

    /**
     * 優先指定されたもの、なければ画面サイズに最も近いものを選択する。
     */
    static void selectAdNetworkInfo(VideoAdController controller, jp.obnotia.vamp.player.model.AdInfo adResponse) {
        double minDistance = Double.POSITIVE_INFINITY;
        jp.obnotia.vamp.player.model.AdNetworkInfo best = null;
        Iterator iterator = adResponse.getCompanions().iterator();
        jp.obnotia.vamp.player.model.AdNetworkInfo selected;
        while (true) {
            if (!iterator.hasNext()) {
                selected = best;
                break;
            }
            selected = (jp.obnotia.vamp.player.model.AdNetworkInfo) iterator.next();
            if (selected.isPreferred()) {
                break;
            }
            int width = selected.getWidth();
            int height = selected.getHeight();
            if (width > 0 && height > 0) {
                double distance = AdCache.calculatePriority(controller.activity, width, height);
                // Strict comparison keeps the first of equally close entries; on a tie or a
                // farther entry, selected falls back to the previous best so best never moves
                // away.
                if (distance < minDistance) {
                    minDistance = distance;
                } else {
                    selected = best;
                }
                best = selected;
            }
        }
        // Falls back to the first entry when nothing was preferred or sized; an empty or null list
        // leaves selected null and the ad network info is cleared.
        if (selected == null && adResponse.getCompanions() != null && !adResponse.getCompanions().isEmpty()) {
            selected = (jp.obnotia.vamp.player.model.AdNetworkInfo) adResponse.getCompanions().get(0);
        }
        if (selected != null) {
            String linkUrl = selected.getLinkUrl();
            String selectedLastUrl = selected.getLastUrl();
            String endcardUrl = selected.getEndcardUrl();
            // A non-empty last URL wins over the link URL; the link URL is applied only when an
            // endcard is also present.
            if (selectedLastUrl != null && selectedLastUrl.length() > 0) {
                // Passes false so a last URL that is already set is kept.
                controller.setLastUrl(selectedLastUrl, false);
            } else if (endcardUrl != null && endcardUrl.length() > 0 && linkUrl != null && linkUrl.length() > 0) {
                adResponse.setLinkUrl(linkUrl);
            }
        }
        adResponse.setAdNetworkInfo(selected);
    }

    static boolean applyCachedMedia(jp.obnotia.vamp.player.model.AdInfo adResponse) {
        boolean updated = false;
        String mediaUrl = adResponse.getMediaUrl();
        if (AdCache.contains(mediaUrl, adResponse.getCacheDir())) {
            updated = true;
            adResponse.setMediaPath(AdCache.getCachePath(mediaUrl, adResponse.getCacheDir()));
        }
        return updated;
    }

    final void stopSession() {
        if (sessionTimer != null) {
            sessionTimer.unregister();
            sessionTimer = null;
        }
    }

    /**
     * 対応する形式のうち画面サイズに最も近いメディアファイルを選択する。
     */
    static void selectMediaFile(VideoAdController controller, jp.obnotia.vamp.player.model.AdInfo adResponse) {
        List mediaFiles = adResponse.getMediaFiles();
        double minDistance = Double.POSITIVE_INFINITY;
        jp.obnotia.vamp.player.model.AdConfiguration best = null;
        for (jp.obnotia.vamp.player.model.AdConfiguration mediaFile : (List<jp.obnotia.vamp.player.model.AdConfiguration>) mediaFiles) {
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
                        // On a tie or a farther file, best is kept, so the earliest of equally
                        // close files wins.
                        mediaFile = best;
                    }
                    best = mediaFile;
                }
            }
        }
        // With no supported sized file, the first media file is used even if its type is
        // unsupported; if the list is empty or null and best is null, this throws.
        adResponse.setMediaUrl((best == null && adResponse.getMediaFiles() != null && !adResponse.getMediaFiles().isEmpty()
                ? (jp.obnotia.vamp.player.model.AdConfiguration) adResponse.getMediaFiles().get(0) : best)
                .getUrl().toString());
    }

    static void downloadAssets(VideoAdController controller, jp.obnotia.vamp.player.model.AdInfo adResponse) {
        // Without a usable cache nothing is downloaded; the failure listener is told only if one
        // is set.
        if (!AdCache.initDiskCache(controller.activity)) {
            if (controller.failureListener != null) {
                controller.failureListener.onFail(VAMPPlayerResultHelper.newResult(adResponse), VAMPPlayerError.CACHE_SERVICE_ERROR);
            }
        } else {
            // A missing endcard is fetched in the background while the media is handled, so the
            // endcard never delays the media step.
            if (!applyCachedEndcard(adResponse)) {
                jp.obnotia.vamp.player.model.AdNetworkInfo adNetworkResponse = adResponse.getAdNetworkInfo();
                if (adNetworkResponse != null) {
                    String endcardUrl = adNetworkResponse.getEndcardUrl();
                    if (endcardUrl != null && endcardUrl.length() > 0) {
                        jp.obnotia.vamp.player.model.VideoDownloadTask task = new jp.obnotia.vamp.player.model.VideoDownloadTask(
                                adResponse.getCacheDir(), new EndcardDownloadCallback(controller, endcardUrl, adResponse));
                        try {
                            AdResponse.logDebug("download of endcard started...");
                            new StringBuilder("Start download(endcard): ").append(endcardUrl);
                            TaskExecutor.executeTask(task, new String[]{endcardUrl});
                        } catch (Exception ex) {
                            ErrorLogger.logError(VAMPPlayerError.UNSPECIFIED.toString(), ex);
                        }
                    }
                }
            }
            // Cached media is reported on the main thread at once; otherwise a download starts and
            // its callback reports later.
            if (applyCachedMedia(adResponse)) {
                controller.mainHandler.post(new AdReceiveTask(controller, adResponse));
            } else {
                jp.obnotia.vamp.player.model.VideoDownloadTask task = new jp.obnotia.vamp.player.model.VideoDownloadTask(
                        adResponse.getCacheDir(), new AdDownloadCallback(controller, adResponse));
                try {
                    String mediaUrl = adResponse.getMediaUrl();
                    controller.mainHandler.post(new DownloadStartTask(controller, mediaUrl));
                    AdResponse.logDebug("download of media started...");
                    new StringBuilder("Start download: ").append(mediaUrl);
                    TaskExecutor.executeTask(task, new String[]{mediaUrl});
                } catch (Exception ex) {
                    ErrorLogger.logError(VAMPPlayerError.UNSPECIFIED.toString(), ex);
                    // A failure to start the download is reported on the main thread as an
                    // unspecified error.
                    controller.mainHandler.post(new AdUnspecifiedErrorTask(controller, adResponse));
                }
            }
        }
    }

    public final void startPlayer() {
        // Any earlier receiver is unregistered first so only one receiver listens for this
        // broadcast id.
        stopSession();
        sessionTimer = new AdBroadcastReceiver(broadcastId, callback);
        sessionTimer.register(activity);
        Intent voidIntent = new Intent(activity, VAMPPlayerActivity.class);
        voidIntent.setAction("android.intent.action.VIEW");
        voidIntent.putExtra("jp.obnotia.vamp.player.AdConfigurationKey",
                new AdSession(adResponse, playerSettings, lastUrl));
        voidIntent.putExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier", broadcastId);
        // 262144 is 0x40000, the Intent flag that stops the launch from reordering existing
        // activities.
        voidIntent.setFlags(262144);
        activity.startActivity(voidIntent);
    }

    public final void loadAd(String adSpot) {
        handleResponseHeaders(null, adSpot);
    }

    public final void setLastUrl(String lastUrl, boolean forceUpdate) {
        // Without forceUpdate, a non-empty last URL is never overwritten; null or empty may be
        // replaced.
        if (!forceUpdate) {
            if (this.lastUrl != null && this.lastUrl.length() > 0) {
                return;
            }
        }
        this.lastUrl = lastUrl;
    }

    public final void setFailureListener(AdEventCallback failureListener) {
        this.failureListener = failureListener;
    }

    public final void release() {
        // Unregisters the receiver before dropping the ad so no late broadcast reaches a released
        // ad.
        stopSession();
        if (adResponse != null) {
            adResponse.release();
            adResponse = null;
        }
        playerSettings = null;
        failureListener = null;
    }
}

/*
 * Hosts an ad's video playback in a black frame that stacks the video, a thumbnail image, the
 * video controls and an optional end-card overlay, and it listens to both the video and the card.
 * setSession supplies the ad and the settings that the video callbacks read, so it has to come
 * before playback starts. As the video reports progress, the ad's tracking events advance one step
 * per callback, and control clicks, errors, completion and replay pass on to a PlayerListener.
 * onShow and onHide switch between the end layout and the playing layout and record which is
 * active in isShown, which refreshVisibility and syncProgress read.
 */
package jp.obnotia.vamp.player.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

import jp.obnotia.vamp.AdResponse;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.cache.AdCache;
import jp.obnotia.vamp.player.cache.AdConfig;
import jp.obnotia.vamp.player.cache.AdSession;
import jp.obnotia.vamp.player.cache.ClipboardUtils;
import jp.obnotia.vamp.player.model.AdInfo;
import jp.obnotia.vamp.player.model.TrackingEvent;

public final class PlayerView extends FrameLayout implements VideoEventListener, CardListener {
    private VideoPlayerView videoView;
    private AdSession session;
    private AdInfo ad;
    private AdConfig settings;

    private ImageView thumbnail;

    /**
     * Can be any BaseOverlayView; only an EndCardView with a web card also sets browserView.
     */
    private BaseOverlayView endCard;
    /**
     * Package-private; holds the end card's web card, which gets the browser bar handler in
     * setEndCard.
     */
    BrowserView browserView;

    private PlayerListener listener;

    /**
     * True between onShow and onHide; refreshVisibility and syncProgress branch on it.
     */
    private boolean isShown = false;
    /**
     * Never reset, so the thumbnail file is decoded at most once per view; a missing file leaves
     * it false, and the next onShow tries again.
     */
    private boolean thumbnailLoaded = false;

    public PlayerView(Context context) {
        super(context);

        setBackgroundColor(0xFF000000);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        setMotionEventSplittingEnabled(false);
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        LayoutParams layoutAll = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutAll.gravity = Gravity.CENTER;

        videoView = new VideoPlayerView(context);
        videoView.setEventListener(this);
        addView(videoView, layoutAll);

        thumbnail = new ImageView(context);
        thumbnail.setBackgroundColor(0xFF000000);
        thumbnail.setVisibility(View.INVISIBLE);
        addView(thumbnail, layoutAll);
        // The controls belong to the video view but are added here last, so they draw above the
        // video and the thumbnail.
        addView(videoView.controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Call this last. Most other methods use videoView and ad without null checks.
     */
    public void release() {
        if (videoView != null) {
            videoView.release();
            videoView = null;
        }

        if (endCard != null) {
            endCard.release();
            endCard = null;
        }

        if (thumbnail != null) {
            // The thumbnail bitmap is recycled before the drawable is cleared, so its pixel memory
            // is freed now rather than at garbage collection.
            Drawable drawable = thumbnail.getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                Bitmap image = ((BitmapDrawable) drawable).getBitmap();
                if (image != null) {
                    image.recycle();
                }
            }
            thumbnail.setImageDrawable(null);
            thumbnail = null;
        }

        // Dropping the listener keeps callbacks from reaching the owner after release.
        listener = null;

        AdResponse.releaseView(this);
    }

    public void onSkipPressed(int skipDelay) {
        videoView.setSkipState(3);
    }

    @Override
    public void onProgress(int pos, int duration) {
        // Example: pos 12500 ms of a 30000 ms video gives posRatio 0.4167, 17 s remaining, and
        // progress 42 after rounding up.
        float posRatio = (float) pos / duration;

        ad.setPosition(pos);

        // Remaining time is pushed only when the duration is positive.
        if (duration > 0) {
            int remaining = (duration - pos) / 1000;
            if (endCard != null) {
                endCard.setRemainingTime(remaining);
            }
        }

        // The else-if chain advances at most one tracking step per callback. A jump from 10% to
        // 60% fires the first quartile now and the midpoint on the next callback.
        TrackingEvent event = ad.getCurrentEvent();
        // Impression and start are recorded together once more than 1 second has played, provided
        // no event at or after START has been reached.
        if (event.compareTo(TrackingEvent.START) < 0 && pos > 1000) {
            ad.trackImpression();
            ad.trackStart();
        } else if (event == TrackingEvent.START && posRatio > 0.25) {
            ad.trackFirstQuartile();
        } else if (event == TrackingEvent.FIRST_QUARTILE && posRatio > 0.50) {
            ad.trackMidpoint();
        } else if (event == TrackingEvent.MIDPOINT && posRatio > 0.75) {
            ad.trackThirdQuartile();
        }

        // Progress is reported on every callback until the ad reaches COMPLETE, using the event
        // read before this callback's tracking.
        if (event != TrackingEvent.COMPLETE) {
            int progress = (int) Math.ceil(posRatio * 100);
            ad.trackProgress(pos, progress);
        }
    }

    @Override
    public void onControlClick(String areaName) {
        // The sound icons switch the sound here; the install button is reported through
        // InstallClickTask.
        if (areaName.startsWith("sound_")) {
            // sound_on enables sound and any other sound_ name disables it. The choice is stored
            // in the settings and applied to the video and the end card, which must be set by
            // then.
            boolean enabled = "sound_on".equals(areaName);
            settings.setSoundEnabled(enabled);
            videoView.setSoundEnabled(enabled);
            endCard.setSoundEnabled(enabled);
        } else if ("install_button".equals(areaName)) {
            // Posted to this view's message queue instead of being handled inline.
            post(new InstallClickTask(this));
        } else {
            // Every other area name is forwarded unchanged to the listener's click callback.
            trackEvent(areaName);
        }
    }

    void trackEvent(String name) {
        if (listener != null) {
            listener.onCtlClickEvent(name);
        }
    }

    @Override
    public void onPlayerError(VAMPPlayerError error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    public void setSession(AdSession session) {
        this.session = session;
        // A null session clears ad and settings and reports UNSPECIFIED to the listener.
        if (session == null) {
            ad = null;
            settings = null;
            AdResponse.logError("set ad configuration is null.");
            onPlayerError(VAMPPlayerError.UNSPECIFIED);
            return;
        }

        ad = session.getAd();
        settings = session.getSettings();

        videoView.setSoundEnabled(settings.isSoundEnabled());
        // The end card gets the sound state and button text only if setEndCard ran before this
        // call.
        if (endCard != null) {
            endCard.setSoundEnabled(settings.isSoundEnabled());
        }
        videoView.setVideoUrl(ad.getVideoUrl());

        if (endCard != null) {
            String buttonText = ad.getButtonText();
            // An empty button text leaves the card's current text button untouched instead of
            // removing it.
            if (!ClipboardUtils.isEmpty(buttonText)) {
                endCard.setButtonText(buttonText);
            }
        }
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void setEndCard(BaseOverlayView endCard) {
        // The old card is detached from this listener and released before the new one is added.
        if (this.endCard != null) {
            this.endCard.setCardListener(null);
            AdResponse.releaseView(this.endCard);
            this.endCard = null;
        }

        this.endCard = endCard;
        // The card must be non-null; it is added after the controls, so it draws above the video,
        // thumbnail and controls.
        this.endCard.setCardListener(this);

        LayoutParams layoutAll = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(this.endCard, layoutAll);

        // The end card's web page gets the browser bar's actions (close, reload, copy, open).
        if (endCard instanceof EndCardView && ((EndCardView) endCard).webCard != null) {
            browserView = ((EndCardView) endCard).webCard;
            browserView.controls.setListener(new BrowserControlHandler(this, getContext()));
        }
    }

    public boolean isVideoPlaying() {
        return this.videoView.isPlaying();
    }

    /**
     * Switches to the end layout and rewinds the video to 0 behind it.
     */
    public void onShow() {
        isShown = true;

        if (endCard != null) {
            endCard.showEndCard();
        }

        if (videoView != null) {
            videoView.setControlsVisibility(View.VISIBLE);
            videoView.seekTo(0);
        }

        if (thumbnail != null) {
            String path = ad.getThumbnailPath();
            // The file is decoded only while no thumbnail has loaded yet. A missing file clears
            // the image so it stays hidden, and the next onShow tries again.
            if (!thumbnailLoaded && path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    thumbnail.setImageBitmap(
                            BitmapFactory.decodeFile(file.getPath())
                    );
                    thumbnailLoaded = true;
                } else {
                    thumbnail.setImageBitmap(null);
                }
            }

            // The thumbnail is visible once a file has been decoded into it.
            int visibility = thumbnailLoaded ? View.VISIBLE : View.INVISIBLE;
            thumbnail.setVisibility(visibility);
        }
    }

    public void onHide() {
        isShown = false;

        if (endCard != null) {
            endCard.hideEndCard();
        }

        if (videoView != null) {
            videoView.setControlsVisibility(View.INVISIBLE);
        }

        if (thumbnail != null) {
            thumbnail.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reapplies the current state: the end layout rewinds to 0, while the playing layout seeks to
     * the ad's resume position and starts playback.
     */
    public void refreshVisibility() {
        if (isShown) {
            onShow();
            videoView.seekTo(0);
        } else {
            onHide();
            videoView.seekTo((int) ad.getResumePosition());
            videoView.play();
        }
    }

    public void stopVideo() {
        videoView.stop();
    }

    public void syncProgress() {
        // A running video is paused and the suspension is tracked before the position is stored.
        if (videoView.isPlaying()) {
            videoView.pause();
            ad.trackSuspend();
        }

        // With the end layout showing, the full duration is stored as the position; otherwise the
        // current playback position is stored.
        if (isShown) {
            ad.setPosition(videoView.getDuration());
        } else {
            ad.setPosition(videoView.getPosition());
        }
    }

    @Override
    public void onVideoPrepared() {
        // The stored playing flag decides whether playback resumes or stays paused. onPlay and
        // onPause track only when the flag changes, so this does not track a second time.
        if (settings.isPlaying()) {
            onPlay();
        } else {
            onPause();
        }

        videoView.seekTo((int) ad.getResumePosition());

        // Without a listener, the view restores its own layout.
        if (listener != null) {
            listener.onPrepared();
        } else {
            refreshVisibility();
        }
    }

    @Override
    public void onVideoEnded() {
        String cacheReferrer = ad.getThumbnailUrl();
        // The cache key is the cache path for the ad's cache name and thumbnail URL plus .jpg; the
        // last video frame is stored only if that key is not cached yet.
        String cacheKey = AdCache.getCachePath(ad.getCacheName(), cacheReferrer) + ".jpg";
        boolean cached = AdCache.contains(cacheKey, cacheReferrer);
        if (!cached) {
            cached = AdCache.putBitmap(cacheKey, cacheReferrer, videoView.getFrameBitmap());
            if (!cached) {
                // A failed store is only logged, and the thumbnail path is set either way.
                AdResponse.logError(VAMPPlayerError.CACHE_SERVICE_ERROR.toString());
            }
        }
        videoView.setThumbnailPath(AdCache.getCachePath(cacheKey, cacheReferrer));

        // The listener's reward flag is whether the COMPLETE event had been reached when the video
        // ended.
        if (ad.hasReached(TrackingEvent.COMPLETE)) {
            ad.trackComplete();

            if (listener != null) {
                listener.onCompleted(true);
            }
        } else {
            if (listener != null) {
                listener.onCompleted(false);
            }
        }

        if (videoView != null) {
            ad.setPosition(videoView.getPosition());
        }
    }

    @Override
    public void onReplay() {
        // Tracking state is reset, so the quartiles and completion fire again during the replay.
        ad.resetEvents();

        if (listener != null) {
            listener.onReplayStart();
        } else {
            // Without a listener, the view switches back to the playing layout itself.
            onHide();
        }
    }

    @Override
    public void onPlayUpdate() {
        if (listener != null) {
            listener.onPlayUpdate();
        }
    }

    @Override
    public void onPlay() {
        videoView.showPlayingControls();

        if (endCard != null) {
            endCard.onPlay();
        }

        // Play is tracked only on the change from paused to playing, so repeated onPlay calls
        // count once.
        if (!settings.isPlaying()) {
            settings.setPlaying(true);
            ad.trackPlay();
        }
    }

    @Override
    public void onPause() {
        videoView.showPausedControls();

        if (endCard != null) {
            endCard.onPause();
        }

        // Pause is tracked only on the change from playing to paused, so repeated onPause calls
        // count once.
        if (settings.isPlaying()) {
            settings.setPlaying(false);
            ad.trackPause();
        }
    }
}

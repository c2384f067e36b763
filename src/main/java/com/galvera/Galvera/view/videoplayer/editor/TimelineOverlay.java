package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.videoplayer.BaseView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;
import com.galvera.Galvera.view.videoplayer.GalveraRangeSlider;
import com.galvera.Galvera.view.videoplayer.GalveraRangeSlider.SliderListener;

/**
 * Bottom timeline with a seek slider and elapsed/remaining labels. Playback pauses while scrubbing
 * and resumes on release if it was playing.
 */
public final class TimelineOverlay extends BaseView implements SliderListener {
    TextView elapsedText;
    TextView leftText;
    private GalveraRangeSlider rangeSlider;
    private View timelineView;
    private boolean wasPlaying = false;
    private boolean seeking;
    private boolean dragging;
    private boolean seekAccepted;
    /**
     * Minimum gap between two seeks in ms.
     */
    private int seekIntervalMs = 220;
    private long lastSeekTime = 0;
    private int updateIntervalMs = 500;
    private long nextUpdateTime;

    public TimelineOverlay(Context context) {
        super(context);
        removeAutoShowState(PlayerState.ERROR);
        removeAutoShowState(PlayerState.IDLE);
        this.timelineView = inflate(R.layout.galvera_video_timeline);
        this.rangeSlider = (GalveraRangeSlider) this.timelineView.findViewById(R.id.videoRangeSlider);
        this.rangeSlider.setListener(this);
        this.elapsedText = (TextView) this.timelineView.findViewById(R.id.videoTimeElapsedTextView);
        this.leftText = (TextView) this.timelineView.findViewById(R.id.videoTimeLeftTextView);
        this.seeking = false;
        this.dragging = false;
    }

    private boolean seekToFraction(float value, boolean forceSeek) {
        boolean isSeekOk = true;
        // Unless forced, refuses when a seek is already in flight or less than 220 ms have passed
        // since the last seek. In this class seeking is cleared only by onSeekComplete.
        if (forceSeek || !this.seeking && System.currentTimeMillis() >= this.lastSeekTime + this.seekIntervalMs) {
            this.seeking = true;
            // value is a fraction of the duration. For example, 0.25 of 60000 ms seeks to 15000
            // ms.
            this.hostPlayer.seekTo((int) (hostPlayer.getDuration() * value));
            this.lastSeekTime = System.currentTimeMillis();
        } else {
            isSeekOk = false;
        }
        return isSeekOk;
    }

    @Override
    public final void onPlayerAttached(GalveraGenericVideoPlayerView videoPlayerView) {
        RelativeLayout.LayoutParams rangeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rangeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        this.timelineView.setLayoutParams(rangeParams);
    }

    @Override
    public final void onBufferingUpdate(GalveraGenericVideoPlayerView player, int progress) {
        super.onBufferingUpdate(player, progress);
        // progress is a percentage. For example, 45 becomes 0.45.
        this.rangeSlider.setStreamProgress(progress / 100.0f);
    }

    @Override
    public final void onPlayerPosition(GalveraGenericVideoPlayerView player, final int position, final int duration) {
        // The handle is left alone during a drag so it stays under the finger. The fraction is
        // position / duration, so 30000 / 120000 gives 0.25.
        if (!this.dragging) {
            this.rangeSlider.setValue(((float) position) / ((float) duration));
        }
        // Refresh the time labels at most once per update interval
        if (System.currentTimeMillis() >= this.nextUpdateTime) {
            // Labels are set on the view's thread from the position and duration captured for
            // this callback.
            this.timelineView.post(new Runnable() {
                @Override
                public final void run() {
                    if (TimelineOverlay.this.elapsedText != null) {
                        // For example, 125000 ms shows 02:05. Minutes are not capped, so 3725000
                        // ms shows 62:05.
                        int seconds = (position / 1000) % 60;
                        TimelineOverlay.this.elapsedText.setText(String.format("%02d:%02d", (position / 1000) / 60, seconds));
                    }
                    if (TimelineOverlay.this.leftText != null) {
                        // For example, duration 120000 and position 30000 give 90000 ms, shown as
                        // -01:30.
                        int millis = duration - position;
                        int seconds = (millis / 1000) % 60;
                        TimelineOverlay.this.leftText.setText(String.format("-%02d:%02d", (millis / 1000) / 60, seconds));
                    }
                }
            });
            // The labels refresh again after 500 ms at the earliest.
            this.nextUpdateTime = System.currentTimeMillis() + this.updateIntervalMs;
        }
    }

    @Override
    public final void onMinHandleMoved(GalveraRangeSlider rangeSlider) {
    }

    @Override
    public final void onMaxHandleMoved(GalveraRangeSlider rangeSlider) {
    }

    @Override
    public final void onMinHandleReleased(GalveraRangeSlider rangeSlider) {
    }

    @Override
    public final void onSliderPressed(GalveraRangeSlider rangeSlider) {
        // Records whether the press seek went through, so the release can retry.
        this.seekAccepted = seekToFraction(rangeSlider.getValue(), false);
    }

    @Override
    public final void onSliderReleased(GalveraRangeSlider rangeSlider) {
        if (!this.seekAccepted) {
            // forceSeek bypasses an in-flight seek and the 220 ms gap, so the video goes on from
            // where the thumb was let go.
            seekToFraction(rangeSlider.getValue(), true);
        }
        if (this.wasPlaying) {
            this.hostPlayer.play();
        }
        this.dragging = false;
    }

    @Override
    public final String getOverlayName() {
        return "timeline";
    }

    @Override
    public final void onSeekComplete(GalveraGenericVideoPlayerView videoPlayer) {
        super.onSeekComplete(videoPlayer);
        // Clearing seeking keeps the next slider seek from being refused after a completed seek.
        this.seeking = false;
    }

    @Override
    public final void onPlaybackStopped() {
    }

    @Override
    public final void onScrubStart() {
        // The play state is recorded before pausing, so onSliderReleased knows whether to resume.
        if (this.hostPlayer.isPlaying()) {
            this.wasPlaying = true;
            this.hostPlayer.pause();
        } else {
            this.wasPlaying = false;
        }
        this.dragging = true;
    }

    @Override
    public final void onScrubContinue() {
    }

    @Override
    public final void onScrubEnd() {
    }

    @Override
    public final View getView() {
        return this.timelineView;
    }
}

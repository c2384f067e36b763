/*
 * Shows a seek bar with elapsed and remaining time for the facecam editor player. Each player
 * position callback moves the slider, unless userDragging is set, and at most once per
 * postIntervalMs posts a Runnable that rewrites both time labels on the timeline view's thread.
 * Pressing the slider asks hostPlayer to seek to the matching fraction of the duration. The
 * seeking flag blocks further seeks until onSeekComplete clears it, and a 220 ms cooldown must
 * also pass.
 */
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

import java.util.Locale;

public final class FacecamTimelineView extends BaseView implements GalveraRangeSlider.SliderListener {
	private boolean userDragging;
	private GalveraRangeSlider rangeSlider;
	private long lastSeekTime = 0;
	private int seekCooldownMs = 220;
	private int postIntervalMs = 500;
	private long nextPostTime;
	View timelineView;
	TextView elapsedTextView;
	TextView leftTextView;
	private boolean seeking;
	private boolean seekRequested;

	public FacecamTimelineView(Context context) {
		super(context);
		// Takes the ERROR, IDLE and RECORDING states out of this overlay's auto-show set, so the
		// timeline is not shown automatically in them.
		removeAutoShowState(PlayerState.ERROR);
		removeAutoShowState(PlayerState.IDLE);
		removeAutoShowState(PlayerState.RECORDING);
		timelineView = inflate(R.layout.galvera_facecam_timeline);
		rangeSlider = (GalveraRangeSlider) timelineView.findViewById(R.id.videoRangeSlider);
		rangeSlider.setListener(this);
		rangeSlider.rangeMode = false;
		elapsedTextView = (TextView) timelineView.findViewById(R.id.videoTimeElapsedTextView);
		leftTextView = (TextView) timelineView.findViewById(R.id.videoTimeLeftTextView);
		seeking = false;
		userDragging = false;
	}

	@Override
	public void onPlayerAttached(GalveraGenericVideoPlayerView player) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		timelineView.setLayoutParams(lp);
	}

	@Override
	public void onBufferingUpdate(GalveraGenericVideoPlayerView player, int percent) {
		super.onBufferingUpdate(player, percent);
		// The player reports buffering as 0 to 100, and the slider's stream progress takes a
		// fraction, so 40 becomes 0.4.
		rangeSlider.setStreamProgress(percent / 100f);
	}

	@Override
	public void onPlayerPosition(GalveraGenericVideoPlayerView player, final int position, final int duration) {
		if (!userDragging) {
			// The float cast keeps the fraction: position 15000 with duration 60000 gives 0.25
			// rather than integer 0.
			float progress = (float)position / duration;
			rangeSlider.setValue(progress);
		}

		long currentTime = System.currentTimeMillis();
		// Label text is rebuilt at most once per postIntervalMs (500 ms), while the slider above
		// follows every callback.
		if (currentTime >= nextPostTime) {
			timelineView.post(new Runnable() {
				@Override
				public void run() {
					// Remaining time is truncated to whole seconds: duration 95000 and position
					// 20000 leave 75000 ms, which is 75 s, giving minutes 1, seconds 15 and
					// "01:15".
					float leftTime = duration - position;
					int minutes = (int)(leftTime / 1000.0f) / 60;
					int seconds = (int)(leftTime / 1000.0f) % 60;

					// The same position of 20000 ms gives 0 minutes and 20 seconds, shown as
					// "00:20". Locale.US keeps the digits ASCII.
					int elapsedMinutes = position / 60000;
					int elapsedSeconds = position / 1000 % 60;
					String elapsedTimeString = String.format(Locale.US, "%02d:%02d", elapsedMinutes, elapsedSeconds);
					String leftTimeString = String.format(Locale.US, "%02d:%02d", minutes, seconds);

					elapsedTextView.setText(elapsedTimeString);
					leftTextView.setText(leftTimeString);
				}
			});

			// The next window is measured from when the update was posted, not from the previous
			// nextPostTime, so a late callback does not shorten the gap that follows.
			nextPostTime = System.currentTimeMillis();
			nextPostTime += postIntervalMs;
		}
	}

	@Override
	public void onPlaybackStopped() {

	}

	@Override
	public String getOverlayName() {
		return "facecamtimeline";
	}

	@Override
	public void onMinHandleMoved(GalveraRangeSlider slider) {

	}

	@Override
	public void onSliderReleased(GalveraRangeSlider slider) {
		userDragging = false;
	}

	@Override
	public void onMaxHandleMoved(GalveraRangeSlider slider) {

	}

	@Override
	public void onMinHandleReleased(GalveraRangeSlider slider) {

	}

	@Override
	public void onSliderPressed(GalveraRangeSlider slider) {
		float position = slider.getValue();

		// A seek is accepted only when none is in flight and the cooldown has passed; seeking is
		// cleared only by onSeekComplete.
		if (!seeking && System.currentTimeMillis() >= (lastSeekTime + seekCooldownMs)) {
			seeking = true;
			// The slider value is a 0 to 1 fraction of the duration: 0.5 of 60000 ms seeks to
			// 30000 ms.
			int positionMs = (int) (position * hostPlayer.getDuration());
			hostPlayer.seekTo(positionMs);
			// The cooldown counts from after seekTo returns, so the next accepted press comes at
			// least 220 ms later.
			lastSeekTime = System.currentTimeMillis();
			seekRequested = true;
		} else {
			// seekRequested records whether the latest press started a seek: true when accepted,
			// false when dropped.
			seekRequested = false;
		}
	}

	@Override
	public void onScrubEnd() {
		userDragging = false;
	}

	@Override
	public View getView() {
		return timelineView;
	}

	@Override
	public void onScrubContinue() {

	}

	@Override
	public void onScrubStart() {

	}

	@Override
	public void onSeekComplete(GalveraGenericVideoPlayerView player) {
		super.onSeekComplete(player);
		// Lets the next onSliderPressed go through.
		seeking = false;
	}

}

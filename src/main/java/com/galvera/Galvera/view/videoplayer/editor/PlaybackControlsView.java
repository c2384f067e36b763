/*
 * Shows the play, pause and replay buttons centred over the editor video, one at a time, below the
 * editor buttons overlay when it exists. Player state changes choose which button is visible, and
 * while a recording is running none is shown. Any button click acts on the player's current state
 * rather than on which button was pressed. On COMPLETED the video restarts from the trimmer's
 * start point.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.videoplayer.BaseView;
import com.galvera.Galvera.view.videoplayer.EditorPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;
import com.galvera.Galvera.view.videoplayer.GalveraRangeSlider;
import com.galvera.Galvera.view.videoplayer.PlayerListener;
import com.galvera.Galvera.view.videoplayer.RecordingState;

public final class PlaybackControlsView extends BaseView implements View.OnClickListener, PlayerListener {
	/**
	 * The layout for the controls.
	 */
	private View controlsLayout;
	
	/**
	 * Button for play action.
	 */
	private View playButton;
	
	/**
	 * Button for pause action.
	 */
	private View pauseButton;
	
	/**
	 * Button for replay action.
	 */
	private View replayButton;

	/**
	 * Create a new layout for the controls view.
	 */
	public PlaybackControlsView(Context context) {
		
		super(context);
		
		removeAutoShowState(PlayerState.ERROR);
		removeAutoShowState(PlayerState.IDLE);
		// Takes the ERROR, IDLE and INIT states out of this overlay's auto-show set.
		removeAutoShowState(PlayerState.INIT);
		
		// Inflate XML layout for the player controls
		controlsLayout = inflate(R.layout.galvera_editor_playback_control);
		playButton = controlsLayout.findViewById(R.id.galveraControlPlayButton);
		pauseButton = controlsLayout.findViewById(R.id.galveraControlPauseButton);
		replayButton = controlsLayout.findViewById(R.id.galveraControlReplayButton);
		
		// Hook up buttons to change player state
		playButton.setOnClickListener(this);
		pauseButton.setOnClickListener(this);
		replayButton.setOnClickListener(this);

		// All buttons start hidden
		playButton.setVisibility(View.GONE);
		pauseButton.setVisibility(View.GONE);
		replayButton.setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		controlsLayout.setLayoutParams(lp);
	}
	
	@Override
	public void onPlayerAttached(GalveraGenericVideoPlayerView player) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		BaseView buttons = player.getOverlay("editorbuttons");
		if (buttons != null && buttons.getView() != null) {
			// The editor buttons view's id lets the controls sit below it. This only works if that
			// overlay was attached first.
			lp.addRule(RelativeLayout.BELOW, buttons.getView().getId());
		}
		
		controlsLayout.setLayoutParams(lp);
		super.onPlayerAttached(player);
	}

	@Override
	public void onPlayerStateChanged(GalveraGenericVideoPlayerView player, PlayerState newState) {
		// Update view according to the current state
		switch(newState) {
			case INIT:
			case IDLE:
			case STARTED:
				// While RecordingState reports a recording, no button is shown, so the user cannot
				// pause or replay mid-take.
				if (RecordingState.isRecording()) {
					playButton.setVisibility(View.GONE);
					pauseButton.setVisibility(View.GONE);
					replayButton.setVisibility(View.GONE);
					break;
				} else {
					playButton.setVisibility(View.GONE);
					pauseButton.setVisibility(View.VISIBLE);
					replayButton.setVisibility(View.GONE);
					break;
				}
			case PAUSED:
			case PREPARED:
			case STOPPED:
				playButton.setVisibility(View.VISIBLE);
				pauseButton.setVisibility(View.GONE);
				replayButton.setVisibility(View.GONE);
				break;
			// States not listed in this switch leave the buttons as they were.
			case COMPLETED:
				playButton.setVisibility(View.GONE);
				pauseButton.setVisibility(View.GONE);
				replayButton.setVisibility(View.VISIBLE);
				break;
		}
		super.onPlayerStateChanged(player, newState);
	}

	@Override
	public String getOverlayName() {
		return "editor-playback-buttons";
	}

	@Override
	public View getView() {
		return controlsLayout;
	}

	@Override
	public void onClick(View v) {
		// The three buttons share this handler, so the action follows the player state: STARTED
		// pauses, a stopped or paused state plays and COMPLETED replays.
		switch (hostPlayer.getState()) {
			case STARTED:
				hostPlayer.pause();				
				break;
			case PAUSED:
			case PREPARED:
			case STOPPED:
				hostPlayer.play();
				break;
			case COMPLETED:
				EditorTrimmer trimmer = (EditorTrimmer) hostPlayer.getOverlay("trimmer");
				// Without a trimmer overlay, a click in COMPLETED does nothing.
				if (trimmer != null) {
					GalveraRangeSlider rangeSlider = trimmer.rangeSlider;
					// An untrimmed editor replays from the trimmer's start handle: a minimum of
					// 0.25 on a 40000 ms video seeks to 10000 ms. A trimmed editor, or a missing
					// slider, restarts at 0.
					if (rangeSlider != null && !((EditorPlayerView)hostPlayer).trimmed) {
						float relativeStart = rangeSlider.getMinValue();
						hostPlayer.seekTo((int) (relativeStart * hostPlayer.getDuration()));
					} else {
						hostPlayer.seekTo(0);
					}

					if (!hostPlayer.isPlaying()) {
						hostPlayer.play();
					}
				}
				break;
			default:
				break;
		}
	}
}

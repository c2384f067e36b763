package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.videoplayer.BaseView;
import com.galvera.Galvera.view.videoplayer.EditorPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraBaseController;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;
import com.galvera.Galvera.view.videoplayer.GalveraRangeSlider;
import com.galvera.Galvera.view.videoplayer.PlaybackCallbacks;
import com.galvera.Galvera.view.videoplayer.RecordingState;

/**
 * Play, pause and replay buttons for the editor; only one shows at a time, chosen by player state.
 */
public final class PlaybackControlsView extends GalveraBaseController implements View.OnClickListener, PlaybackCallbacks {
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
		
		// These player states are dropped from this controller's state set.
		removeState(PlayerState.ERROR);
		removeState(PlayerState.IDLE);
		removeState(PlayerState.INIT);
		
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
	public void startRecording(GalveraGenericVideoPlayerView player) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		BaseView b = player.getController("editorbuttons");
		if (b != null && b.getView() != null) {
			// Places the controls below the editor buttons when that view exists, otherwise they
			// fill the parent.
			lp.addRule(RelativeLayout.BELOW, b.getView().getId());
		}
		
		controlsLayout.setLayoutParams(lp);
		super.startRecording(player);
	}

	@Override
	public void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState newState) {
		// Update view according to the current state
		switch(newState) {
			case INIT:
			case IDLE:
			case STARTED:
				// While recording no button is shown, so playback cannot be toggled mid-recording.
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
			case COMPLETED:
				playButton.setVisibility(View.GONE);
				pauseButton.setVisibility(View.GONE);
				replayButton.setVisibility(View.VISIBLE);
				break;
		}
		super.onStateChanged(player, newState);
	}

	@Override
	public String getViewName() {
		return "editor-playback-buttons";
	}

	@Override
	public View getView() {
		return controlsLayout;
	}

	@Override
	public void onClick(View v) {
		// Each button does what the current player state calls for, whichever one was clicked.
		switch (videoPlayer.getState()) {
			case STARTED:
				videoPlayer.pause();				
				break;
			case PAUSED:
			case PREPARED:
			case STOPPED:
				videoPlayer.play();
				break;
			case COMPLETED:
				EditorTrimmer trimmer = (EditorTrimmer) videoPlayer.getController("trimmer");
				// Without a trimmer, replay does nothing.
				if (trimmer != null) {
					GalveraRangeSlider rangeSlider = trimmer.rangeSlider;
					// Replay restarts at the trimmer's start handle unless the player is in
					// trimmed mode, where it starts at 0.
					if (rangeSlider != null && !((EditorPlayerView)videoPlayer).trimmed) {
						float relativeStart = rangeSlider.getMinValue();
						videoPlayer.seekTo((int) (relativeStart * videoPlayer.getDuration()));
					} else {
						videoPlayer.seekTo(0);
					}

					if (!videoPlayer.isPlaying()) {
						videoPlayer.play();
					}
				}
				break;
			default:
				break;
		}
	}
}

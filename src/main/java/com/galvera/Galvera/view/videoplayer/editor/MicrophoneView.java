/*
 * Records microphone audio over the editor video into the audio track store's file path. Once the
 * view is attached under a parent, onPlayerAttached clears old tracks, pauses and rewinds the
 * player, hides editor controls and sets up a MediaRecorder and VU meter. It then runs a
 * four-second countdown whose finish starts the recorder and playback. stopRecording is the single
 * teardown path, reached from the stop button, playback completion, an activity pause or a failed
 * start. It releases the recorder and listeners and restores the editor overlays, adding a
 * MicrophoneOverlay only after a clean stop.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.AppContext;
import com.galvera.Galvera.facecam.FaceCam;
import com.galvera.Galvera.session.AudioTrackStore;
import com.galvera.Galvera.session.AudioTrackStoreProvider;
import com.galvera.Galvera.session.AudioTrackType;
import com.galvera.Galvera.view.videoplayer.BaseView;
import com.galvera.Galvera.view.videoplayer.EditorPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;
import com.galvera.Galvera.view.videoplayer.PlayerListener;
import com.galvera.Galvera.view.videoplayer.RecordingState;

/**
 * A view for recording the (player's) microphone input.
 */
@SuppressLint("NewApi")
public final class MicrophoneView extends BaseOverlayView implements Application.ActivityLifecycleCallbacks, PlayerListener {
	/**
	 * The container containing everything in this view.
	 */
	private RelativeLayout container;
	
	/**
	 * Media recorder for actually recording.
	 */
	MediaRecorder recorder = null;
	
	/**
	 * The currently active activity in the app.
	 * Used to listen to lifecycle events.
	 */
	private Activity currentActivity = null;
	
	/**
	 * The app's application.
	 * Used to listen to app changes to detect pauses.
	 */
	private Application application = null;
	
	/**
	 * Audio tracks; gives the target path for recording.
	 */
	private AudioTrackStore trackStore = AudioTrackStoreProvider.getStore();
	
	/**
	 * Handler for level updates
	 */
	Handler levelHandler;
	
	/**
	 * The clip drawable for visualizing the microphone level.
	 */
	ClipDrawable vuMeterDrawable = null;
	
	/**
	 * True when currently recording.
	 */
	boolean isRecording = false;
	
	/**
	 * True when this is for trimmed recording.
	 */
	boolean trimmed = false;
	
	/**
	 * The view for showing the current microphone level.
	 */
	private View recordingView;
	
	/**
	 * The layout for the editor mode.
	 */
	private RelativeLayout editorLayout = null;
	
	/**
	 * Updates the VU meter from the recorder's amplitude every 100 ms while recording.
	 */
	private Runnable levelUpdater = new Runnable() {
		@Override
		public void run() {
			if (isRecording) {
				// The amplitude (up to 32767), scaled to the drawable level (up to 10000), sets how
				// much of the VU meter is unclipped.
				int amplitude = recorder.getMaxAmplitude();
				// Worked example: amplitude 16384 gives 16384 * 10000 / 32767 = 5000, about half
				// the meter. The product stays below the int limit even at 32767.
				vuMeterDrawable.setLevel(amplitude * 10000 / 32767);
				levelHandler.postDelayed(this, 100);
			}
		}
	};

	/**
	 * Stop recording button.
	 */
	View stopButton;

	/**
	 * The countdown before the take, and the layout that shows it; a take ended during it cancels it.
	 */
	private CountDownTimer countdown;
	/**
	 * Removed from the parent in stopRecording together with recordingView.
	 */
	private View countdownLayout;
	
	/**
	 * Creates a new microphone view for recording.
	 * @param context the view's current context
	 * @param trimmed true if a trimmed audio is being recorded
	 */
	public MicrophoneView(Context context, Boolean trimmed) {
		super(context);
		// The Boolean is unboxed here, so a null argument throws.
		this.trimmed = trimmed;
		container = new RelativeLayout(context);
	}

	void stopRecording() {
		// The global recording flag is cleared first, so PlaybackControlsView shows buttons again
		// on the next state change.
		RecordingState.setRecording(false);
		if (application != null) {
			application.unregisterActivityLifecycleCallbacks(this);
		}
		if (recorder != null) {
			try {
				recorder.stop();
				// Success is marked only when stop() returns normally. MediaRecorder.stop throws
				// if no valid audio was captured, and the catch then leaves success false, so no
				// MicrophoneOverlay is added below.
				RecordingState.setSuccessRecording(true);
			} catch (Exception e) {
			}

			// release() runs even after a failed stop. The field is nulled so a second call, such
			// as pause after the stop button, skips this block.
			recorder.release();
			recorder = null;
		}
		isRecording = false;
		// Cancelling the countdown keeps onFinish from starting a recorder that has already been
		// torn down.
		if (countdown != null) {
			countdown.cancel();
		}
		RelativeLayout parent = (RelativeLayout) container.getParent();
		if (parent != null) {
			parent.removeView(recordingView);
			parent.removeView(countdownLayout);
		}
		// Removing pending callbacks and dropping the handler ends the 100 ms VU meter loop.
		if (levelHandler != null) {
			levelHandler.removeCallbacks(levelUpdater);
			levelHandler = null;
		}
		if (hostPlayer != null) {
			hostPlayer.pause();
			hostPlayer.seekTo(0);
			// Assumes the host is an EditorPlayerView. Any other player type fails this cast.
			EditorPlayerView editorPlayerView = (EditorPlayerView) hostPlayer;

			// disconnect (possible) overlay views
			editorPlayerView.removeOverlay(editorPlayerView.recordingOverlay);
			editorPlayerView.removeOverlay(editorPlayerView.recordingTimeline);
			if (RecordingState.getSuccessRecording()) {
				editorPlayerView.microphoneOverlay = new MicrophoneOverlay(editorPlayerView.getContext());
				editorPlayerView.addOverlay(editorPlayerView.microphoneOverlay);
			}
			editorPlayerView.editorButtons.addAutoShowState(PlayerState.STARTED);
			editorPlayerView.addOverlay(editorPlayerView.processingNotice);
			editorPlayerView.addOverlay(editorPlayerView.loadingSpinner);
			// Seeks to 1 ms after the seek to 0 above, leaving the editor just past the start.
			editorPlayerView.seekTo(1);
			hostPlayer.getOverlay("editorbuttons").show();
			hostPlayer.getOverlay("editor-playback-buttons").show();
			hostPlayer.getOverlay("trimmer").enable();
		}
	}
	
	@Override
	public void onPlayerAttached(GalveraGenericVideoPlayerView player) {
		super.onPlayerAttached(player);

		// Layout params are set every time, but the recording setup below runs only when the
		// container already has a RelativeLayout parent. Without one, nothing else happens.
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		container.setLayoutParams(containerParams);
		RelativeLayout popupParent = (RelativeLayout) container.getParent();
		
		if (popupParent != null) {
			// Make sure everything is clean for recording
			final EditorPlayerView editor = (EditorPlayerView) hostPlayer;
			
			// Existing tracks for the chosen mode are cleared, both microphone and camera, so the
			// new take replaces them.
			if (editor.trimmed) {
				trackStore.clearItems(AudioTrackType.MICROPHONE_TRIMMED);
				trackStore.clearItems(AudioTrackType.CAMERA_TRIMMED);
			} else {
				trackStore.clearItems(AudioTrackType.MICROPHONE);
				trackStore.clearItems(AudioTrackType.CAMERA);		
			}

			// Registers for activity lifecycle callbacks so that onActivityPaused can end the
			// take. stopRecording unregisters it.
			currentActivity = AppContext.getActivity();
			if (currentActivity != null) {
				application = currentActivity.getApplication();
				if (application != null) {
					application.registerActivityLifecycleCallbacks(this);
				}
			}
			RecordingState.setSuccessRecording(false);
			hostPlayer.pause();
			hostPlayer.seekTo(0);
			
			// Grey everything out and remove controls
			hostPlayer.getOverlay("editor-playback-buttons").hide();
			hostPlayer.getOverlay("trimmer").disable();
			container.removeAllViews();
			
			editorLayout = (RelativeLayout) inflate(R.layout.galvera_video_microphone_editor);
			container.addView(editorLayout);
						
			setTarget(editorLayout);
			// Padding is 10 dp converted to pixels: at density 2.0 that is 20 px on three sides
			// and 100 px at the bottom.
			int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
			customPadding = new Rect(padding, padding, padding, padding * 5);
			defaultPadding = new Rect(padding, padding, padding, padding);
			target.setPadding(customPadding.left, customPadding.top, customPadding.right, customPadding.bottom);
			container.requestLayout();
			container.invalidate();
			
			countdownLayout = inflate(R.layout.galvera_facecam_countdown);
			popupParent.addView(countdownLayout);
			final TextView countDown = (TextView) popupParent.findViewById(R.id.countDown);
			countDown.setVisibility(View.VISIBLE);
			
			container.bringToFront();

			// Restore from saved position
			setOrigin(FaceCam.getSavedCorner());
			// Without a track store no recorder is created. recorder.prepare in onFinish then
			// throws, and the catch turns that into stopRecording.
			if (trackStore != null) {
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
				recorder.setAudioSamplingRate(44100);
				
				String trackTarget;
				
				if (editor.trimmed) {
					trackStore.clearItems(AudioTrackType.MICROPHONE_TRIMMED);
					trackStore.clearItems(AudioTrackType.CAMERA_TRIMMED);
					trackTarget = trackStore.getItemPath(AudioTrackType.MICROPHONE_TRIMMED);
				} else {
					trackStore.clearItems(AudioTrackType.MICROPHONE);
					trackStore.clearItems(AudioTrackType.CAMERA);
					trackTarget = trackStore.getItemPath(AudioTrackType.MICROPHONE);
				}
				
				recorder.setOutputFile(trackTarget);
			}
			
			// isRecording must be true before levelUpdater first runs in 100 ms, or the loop stops
			// after one pass. During the countdown the recorder has not started, so the early
			// readings come from a recorder that is not yet running.
			isRecording = true;

			// Initialize and show VU meters
			recordingView = inflate(R.layout.galvera_editor_vumeters);
			editorLayout.addView(recordingView);
			attachListeners(recordingView);
			ImageView volumeIndicator = (ImageView) editorLayout.findViewById(R.id.vuMeter);
			vuMeterDrawable = (ClipDrawable) volumeIndicator.getDrawable();
			levelHandler = new Handler();
			levelHandler.postDelayed(levelUpdater, 100);
			isRecording = true;
			final FacecamTimelineView timeline = (FacecamTimelineView) hostPlayer.getOverlay("facecamtimeline");

			// Counts 4000 ms in 1000 ms ticks. The recorder and playback start only in onFinish,
			// so the user gets a visible countdown first.
			countdown = new CountDownTimer(4000, 1000) {
				int lastSecondLeft = 0;

				public void onTick(long msUntilFinished) {
					// The label shows whole seconds left, truncated, and 0 under one second: 2950
					// ms shows "2" and 800 ms shows "0".
					if (!(countDown == null || Math.round(msUntilFinished) == lastSecondLeft)) {
						lastSecondLeft = Math.round(msUntilFinished) / 1000.0f < 1 ? 0 
								: (int) (Math.round(msUntilFinished) / 1000.0f);
						countDown.setText(String.valueOf(lastSecondLeft));
					}
				}

				@Override
				public void onFinish() {
					try {
						RecordingState.setRecording(true);
						countDown.setText(null);
						popupParent.removeView(countdownLayout);
						// For an untrimmed take the video is muted, so its own audio does not
						// reach the microphone.
						if (!trimmed) {
							hostPlayer.setVolume(0.0F, 0.0F);
						}
						
						if (timeline != null) {
							// The stop button lives in the facecam timeline's layout and is wired
							// only once recording begins. Without that overlay, recording ends
							// only through completion or an activity pause.
							stopButton = timeline.timelineView.findViewById(R.id.stopButton);
							stopButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									stopRecording();
								}
							});
						}
						// prepare() must come after all the setters and before start(). Any
						// failure here or in play() tears everything down through stopRecording.
						recorder.prepare();
						recorder.start();
						hostPlayer.play();
					} catch (Exception e) {
						stopRecording();
					}
				}
			}.start();
		}
	}
	
	@Override
	protected void onTouchUp(MotionEvent event) {
		super.onTouchUp(event);
		// Saves the corner the view was dragged to, which setOrigin restores on the next
		// recording.
		FaceCam.saveCameraCorner(origin, trackStore);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {

	}

	@Override
	public void onActivityResumed(Activity activity) {

	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Leaving the activity ends the take rather than recording in the background.
		stopRecording();
	}

	@Override
	public void onActivityStopped(Activity activity) {

	}

	
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	
	}
	
	@Override
	public void onConfigurationChanged(GalveraGenericVideoPlayerView player, Configuration config) {
		super.onConfigurationChanged(player, config);
		
		BaseView buttons = player.getOverlay("editorbuttons");
		if (buttons != null && buttons.getView() != null) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)container.getLayoutParams();
			// Keeps the container below the editor buttons after a configuration change.
			lp.addRule(RelativeLayout.BELOW, buttons.getView().getId());
			container.invalidate();
		}
	}

	@Override
	public void onPlayerStateChanged(GalveraGenericVideoPlayerView player, PlayerState newState) {
		if (newState == PlayerState.COMPLETED) {
			// Reaching the end of the video ends the take before the base class handles the state.
			stopRecording();
		}
		super.onPlayerStateChanged(player, newState);
		
	}

	@Override
	public String getOverlayName() {
		return "microphone";
	}

	@Override
	public View getView() {
		return container;
	}

}

package com.galvera.Galvera.view.videoplayer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.device.PermissionResultListener;
import com.galvera.Galvera.session.AudioTrackStore;
import com.galvera.Galvera.session.AudioTrackStoreProvider;
import com.galvera.Galvera.session.AudioTrackType;
import com.galvera.Galvera.session.ItemCallback;
import com.galvera.Galvera.view.videoplayer.editor.EditorButtonsView;
import com.galvera.Galvera.view.videoplayer.editor.EditorTrimmer;
import com.galvera.Galvera.view.videoplayer.editor.ErrorIndicatorView;
import com.galvera.Galvera.view.videoplayer.editor.FaceCamRecorderView;
import com.galvera.Galvera.view.videoplayer.editor.FaceCamView;
import com.galvera.Galvera.view.videoplayer.editor.FacecamTimelineView;
import com.galvera.Galvera.view.videoplayer.editor.LoadingOverlay;
import com.galvera.Galvera.view.videoplayer.editor.MicrophoneOverlay;
import com.galvera.Galvera.view.videoplayer.editor.MicrophoneView;
import com.galvera.Galvera.view.videoplayer.editor.PlaybackControlsView;
import com.galvera.Galvera.view.videoplayer.editor.ProcessingView;

/**
 * The editor of a recorded session: its screen track with the trimmer, the playback and editor
 * buttons, and the face-cam and microphone commentaries recorded over it.
 */
public class EditorPlayerView extends GalveraGenericVideoPlayerView implements PermissionResultListener
{
	public final AudioTrackStore session;
	public boolean trimmed;
	public boolean faceCamAvailable;
	public boolean microphoneAvailable;
	public BaseView recordingOverlay;
	public BaseView recordingTimeline;
	public BaseView editorButtons;
	public BaseView processingNotice;
	public BaseView loadingSpinner;
	public FaceCamView faceCamView;
	public MicrophoneOverlay microphoneOverlay;
	private EditorTrimmer trimmer;

	public EditorPlayerView(Context context, AudioTrackStore store)
	{
		super(context);
		session = store;
		// Trimmed when the store already holds any trimmed screen item.
		trimmed = store.getItems(AudioTrackType.SCREEN_TRIMMED).size() > 0;
		microphoneAvailable = GalveraDevice.hasMicrophone();
		faceCamAvailable = GalveraDevice.hasCamera();

		// Overlays are added as child views in this order, so later ones draw above earlier ones.
		processingNotice = new ProcessingView(context);
		addOverlay(processingNotice);
		editorButtons = new EditorButtonsView(context);
		addOverlay(editorButtons);
		addOverlay(new PlaybackControlsView(context));
		trimmer = new EditorTrimmer(context);
		addOverlay(trimmer);
		loadingSpinner = new LoadingOverlay(context);
		addOverlay(loadingSpinner);
		addOverlay(new ErrorIndicatorView(context));

		// A trimmed session with commentaries is already open: the trimmer opened it.
		AudioTrackType screen = trimmed ? AudioTrackType.SCREEN_TRIMMED : AudioTrackType.SCREEN;
		// Only when the screen track has items; otherwise the player stays idle without
		// commentaries.
		if (getState() == PlayerState.IDLE && store.getItems(screen).size() > 0)
		{
			addCommentaryOverlays();
			// The processing notice shows until the screen track is merged and ready.
			store.addItemCallback(screen, new ItemCallback()
			{
				@Override
				public void onItemReady(AudioTrackType type, final String path)
				{
					// post runs the open on the view's thread, whichever thread the store calls
					// back on.
					post(new Runnable()
					{
						@Override
						public void run()
						{
							// A local file, prepared at once and started at 0.
							openVideo(path, false, 0);
						}
					});
				}

				@Override
				public void onItemFailed(AudioTrackType type, Exception error)
				{
					post(new Runnable()
					{
						@Override
						public void run()
						{
							setState(PlayerState.ERROR);
						}
					});
				}
			});
		}
	}

	private void addCommentaryOverlays()
	{
		// The trimmed flag is not checked here: items in either the whole or the trimmed track add
		// the overlay.
		if (session.getItems(AudioTrackType.CAMERA).size() > 0 || session.getItems(AudioTrackType.CAMERA_TRIMMED).size() > 0)
		{
			faceCamView = new FaceCamView(getContext());
			addOverlay(faceCamView);
		}
		if (session.getItems(AudioTrackType.MICROPHONE).size() > 0 || session.getItems(AudioTrackType.MICROPHONE_TRIMMED).size() > 0)
		{
			microphoneOverlay = new MicrophoneOverlay(getContext());
			addOverlay(microphoneOverlay);
		}
	}

	private void removeCommentaryOverlays()
	{
		// removeOverlay returns on null, so this works when no commentary is shown.
		removeOverlay(faceCamView);
		faceCamView = null;
		removeOverlay(microphoneOverlay);
		microphoneOverlay = null;
	}

	public AudioTrackStore getSession()
	{
		return session;
	}

	/**
	 * Shows the commentaries of the trimmed tracks, or of the whole ones.
	 */
	public void setTrimmed(boolean trimmed)
	{
		this.trimmed = trimmed;
		removeCommentaryOverlays();
		addCommentaryOverlays();
	}

	/**
	 * Shows the trimmed screen track, with the commentaries of the trimmed tracks.
	 */
	public void refreshTrimState()
	{
		setTrimmed(true);
		// get(0) throws unless trimming has produced a trimmed screen item.
		openVideo(session.getItems(AudioTrackType.SCREEN_TRIMMED).get(0), false, 0);
	}

	/**
	 * Pauses at the start of the selection (of the clip, once trimmed).
	 */
	public void resetPlayback()
	{
		pause();
		// The slider minimum is taken as a fraction of the duration. For example, 0.25 × 60000 ms
		// seeks to 15000 ms; before preparing, the duration is 0, so it seeks to 0.
		seekTo(trimmed ? 0 : (int) (trimmer.rangeSlider.getMinValue() * getDuration()));
	}

	public void showFaceCam()
	{
		startRecordingOverlays();
		// addOverlay replaces an earlier overlay of the same name.
		recordingOverlay = new FaceCamRecorderView(getContext(), trimmed);
		addOverlay(recordingOverlay);
	}

	public void showMicrophone()
	{
		startRecordingOverlays();
		recordingOverlay = new MicrophoneView(getContext(), trimmed);
		addOverlay(recordingOverlay);
	}

	/**
	 * The mirror image of what a recording overlay restores when its take ends; the older
	 * commentaries go, since their tracks are recorded again.
	 */
	private void startRecordingOverlays()
	{
		removeOverlay(processingNotice);
		removeOverlay(loadingSpinner);
		// The editor buttons stay hidden during playback while a take is recorded.
		editorButtons.removeAutoShowState(PlayerState.STARTED);
		removeCommentaryOverlays();
		recordingTimeline = new FacecamTimelineView(getContext());
		addOverlay(recordingTimeline);
	}

	/**
	 * The answer to the editor's permission request: face cam needs the camera and the microphone,
	 * the microphone commentary only the microphone. A granted request goes on to record.
	 */
	@Override
	public void onPermissionResult(String token, String[] permissions, int[] grantResults)
	{
		// Cleared first, so each request is answered once.
		GalveraDevice.PermissionActivity.setListener(null);
		boolean camera = false;
		boolean audio = false;
		boolean cameraAsked = false;
		// Reads permissions and grantResults in parallel, so both must have the same length.
		for (int i = 0; i < permissions.length; i++)
		{
			boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
			if (permissions[i].equals(Manifest.permission.CAMERA))
			{
				cameraAsked = true;
				camera = granted;
			}
			else if (permissions[i].equals(Manifest.permission.RECORD_AUDIO))
			{
				audio = granted;
			}
		}
		// The microphone follows every answer, but the camera only changes when it was asked for.
		microphoneAvailable = audio;
		if (cameraAsked)
		{
			faceCamAvailable = camera;
			// Face cam records only when both are granted; otherwise nothing starts.
			if (camera && audio)
			{
				showFaceCam();
			}
		}
		else if (audio)
		{
			showMicrophone();
		}
	}
}

/*
 * Plays one video at a time on a SurfaceView, with a MediaPlayer that openVideo creates and
 * release discards, and fans each player event out to the overlays, then to the plain listeners.
 * The prepared flag gates calls into the MediaPlayer, so play, seekTo and the queries can be made
 * before the video is ready: a play is remembered in playWhenPrepared and a seek in pendingStart,
 * both applied in onPrepared. While playing, a ticker on the main-thread handler reports the
 * position every 200 ms until the state leaves STARTED. The surface holder is kept so the display
 * reaches whichever MediaPlayer is current, whether it was made before or after the surface.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.model.Video;
import com.galvera.Galvera.model.Video.QualityType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A video surface with a MediaPlayer and the overlays shown over it. Overlays are kept by name;
 * each gets every player event, and is shown in its overlay's states and hidden in the others.
 */
public class GalveraGenericVideoPlayerView extends RelativeLayout implements CommunicationTarget, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener
{
	public enum PlayerState
	{
		INIT, IDLE, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, BUFFERING, ERROR, RECORDING
	}

	/**
	 * Five position reports a second while playing.
	 */
	private static final int POSITION_INTERVAL_MS = 200;

	/**
	 * Insertion-ordered, so events reach overlays in the order they were added; the key is each
	 * overlay's name, so one name holds one overlay.
	 */
	private final LinkedHashMap<String, BaseView> overlays = new LinkedHashMap<String, BaseView>();
	private final List<PlayerListener> playerListeners = new ArrayList<PlayerListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final SurfaceView surface;
	private SurfaceHolder surfaceHolder;
	private MediaPlayer mediaPlayer;
	/**
	 * True only after onPrepared ran for the current MediaPlayer; release and openVideo reset it.
	 */
	private boolean prepared;
	private boolean playWhenPrepared;
	/**
	 * Position in ms to seek to once prepared; openVideo sets it and a seekTo before preparation
	 * overwrites it.
	 */
	private int pendingStart;
	private PlayerState state = PlayerState.IDLE;
	/**
	 * The state to return to when buffering ends, saved at BUFFERING_START.
	 */
	private PlayerState stateBeforeBuffering;
	/**
	 * Kept so a MediaPlayer made by a later openVideo starts at the volume last set.
	 */
	private float leftVolume = 1.0f;
	private float rightVolume = 1.0f;
	private Video video;
	/**
	 * The quality setVideo plays; HD unless setQuality changed it.
	 */
	private QualityType quality = HD;

	private final Runnable positionTicker = new Runnable()
	{
		@Override
		public void run()
		{
			// The ticker stops rescheduling itself once the state leaves STARTED (pause, stop,
			// buffering, completion, error); play and the end of buffering post it again.
			if (state == PlayerState.STARTED && prepared)
			{
				int position = getCurrentPosition();
				int duration = getDuration();
				for (PlayerListener listener : receivers())
				{
					listener.onPlayerPosition(GalveraGenericVideoPlayerView.this, position, duration);
				}
				handler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	public GalveraGenericVideoPlayerView(Context context)
	{
		this(context, null);
	}

	public GalveraGenericVideoPlayerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		surface = new SurfaceView(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(CENTER_IN_PARENT);
		addView(surface, params);
		// The callbacks hand the holder to whichever MediaPlayer is current as the surface comes
		// and goes.
		surface.getHolder().addCallback(this);
	}

	/**
	 * Opens a local file (streaming false: prepared at once) or a URL (streaming true: prepared
	 * in the background, with buffering states), then seeks to startMs once it is prepared; a seek
	 * asked before that takes its place.
	 */
	public void openVideo(String pathOrUrl, boolean streaming, final int startMs)
	{
		// The previous MediaPlayer is released first, so listeners get its onVideoClosed before
		// this video's onVideoOpened.
		release();
		// A play asked for the earlier video doesn't carry over; callers such as setVideo and
		// setQuality call play again after opening.
		playWhenPrepared = false;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setVolume(leftVolume, rightVolume);
		// If the surface doesn't exist yet, surfaceCreated attaches it later.
		if (surfaceHolder != null)
		{
			mediaPlayer.setDisplay(surfaceHolder);
		}
		setState(PlayerState.INIT);
		for (PlayerListener listener : receivers())
		{
			listener.onVideoOpened(this);
		}
		try
		{
			mediaPlayer.setDataSource(pathOrUrl);
			pendingStart = startMs;
			if (streaming)
			{
				mediaPlayer.prepareAsync();
			}
			else
			{
				// Calling onPrepared directly sets prepared at once; should the listener also be
				// called for this player, it finds prepared set and returns.
				mediaPlayer.prepare();
				onPrepared(mediaPlayer);
			}
		}
		catch (Exception e)
		{
			// Any failure in setting the source or preparing leaves the state ERROR with the new
			// MediaPlayer kept but unprepared.
			DeviceLog.error("Cannot open video " + pathOrUrl + ": " + e);
			setState(PlayerState.ERROR);
		}
	}

	/**
	 * Lets the video go; the host calls it when its screen closes.
	 */
	public void release()
	{
		handler.removeCallbacks(positionTicker);
		if (mediaPlayer != null)
		{
			// Nulling the player and clearing prepared make later calls skip it instead of
			// touching a released MediaPlayer.
			mediaPlayer.release();
			mediaPlayer = null;
			prepared = false;
			for (PlayerListener listener : receivers())
			{
				listener.onVideoClosed(this);
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Ignores a callback from a player openVideo has already replaced, and a second callback
		// for the current one.
		if (mp != mediaPlayer || prepared)
		{
			return;
		}
		prepared = true;
		// Applies the start position or the seek asked for while preparing; for example setQuality
		// passing 42000 resumes the new stream at 42 s.
		mp.seekTo(pendingStart);
		setState(PlayerState.PREPARED);
		if (playWhenPrepared)
		{
			play();
		}
	}

	/**
	 * Starts the video; one still being prepared starts once it is.
	 */
	public void play()
	{
		// Remembers the request only while a MediaPlayer is still preparing; once prepared it is
		// false, so a later onPrepared can't start playback twice.
		playWhenPrepared = mediaPlayer != null && !prepared;
		if (prepared && !mediaPlayer.isPlaying())
		{
			mediaPlayer.start();
			setState(PlayerState.STARTED);
			// Removing before posting keeps a single ticker running.
			handler.removeCallbacks(positionTicker);
			handler.post(positionTicker);
		}
	}

	public void pause()
	{
		playWhenPrepared = false;
		if (prepared && mediaPlayer.isPlaying())
		{
			mediaPlayer.pause();
			setState(PlayerState.PAUSED);
		}
	}

	/**
	 * Stops playback and goes back to the start; play starts it again.
	 */
	public void stop()
	{
		if (prepared)
		{
			if (mediaPlayer.isPlaying())
			{
				mediaPlayer.pause();
			}
			// Rewinds after pausing, so STOPPED means paused at the start.
			mediaPlayer.seekTo(0);
			setState(PlayerState.STOPPED);
			// Only overlays hear onPlaybackStopped; plain listeners see just the state change.
			notifyPlaybackStopped();
		}
	}

	private void notifyPlaybackStopped()
	{
		for (BaseView overlay : overlayList())
		{
			overlay.onPlaybackStopped();
		}
	}

	public boolean isPlaying()
	{
		return prepared && mediaPlayer.isPlaying();
	}

	public boolean isReady()
	{
		return prepared;
	}

	public void seekTo(int positionMs)
	{
		// Listeners hear the request even before the video is prepared.
		for (PlayerListener listener : receivers())
		{
			listener.onSeekRequested(positionMs);
		}
		if (prepared)
		{
			mediaPlayer.seekTo(positionMs);
		}
		else
		{
			// The seek is held and done in onPrepared, replacing the start position openVideo was
			// given.
			pendingStart = positionMs;
		}
	}

	public int getCurrentPosition()
	{
		// Reports 0 until prepared.
		return prepared ? mediaPlayer.getCurrentPosition() : 0;
	}

	public int getDuration()
	{
		return prepared ? mediaPlayer.getDuration() : 0;
	}

	public PlayerState getState()
	{
		return state;
	}

	public MediaPlayer getMediaPlayer()
	{
		return mediaPlayer;
	}

	public void setVolume(float left, float right)
	{
		leftVolume = left;
		rightVolume = right;
		if (mediaPlayer != null)
		{
			mediaPlayer.setVolume(left, right);
		}
	}

	public void setZOrderMediaOverlay(boolean isMediaOverlay)
	{
		surface.setZOrderMediaOverlay(isMediaOverlay);
	}

	protected void setState(PlayerState newState)
	{
		// The state is stored before notifying, so a listener calling getState sees the new one.
		state = newState;
		for (PlayerListener listener : receivers())
		{
			listener.onPlayerStateChanged(this, newState);
		}
	}

	/**
	 * A control was used: the overlays of the current state show again.
	 */
	public void notifyButtonPressed()
	{
		// Only overlays are told, with the unchanged state, so each reapplies its visibility rule.
		for (BaseView overlay : overlayList())
		{
			overlay.onPlayerStateChanged(this, state);
		}
	}

	public void addListener(PlayerListener listener)
	{
		playerListeners.add(listener);
	}

	public void removeListener(PlayerListener listener)
	{
		playerListeners.remove(listener);
	}

	public BaseView getOverlay(String name)
	{
		return overlays.get(name);
	}

	/**
	 * Shows the overlay's view over the video, in place of an overlay of the same name.
	 */
	public void addOverlay(BaseView overlay)
	{
		if (overlay == null)
		{
			return;
		}
		// A different overlay under the same name is removed first, so its view leaves the layout
		// and it gets onPlayerDetached.
		BaseView old = overlays.get(overlay.getOverlayName());
		if (old != null && old != overlay)
		{
			removeOverlay(old);
		}
		overlays.put(overlay.getOverlayName(), overlay);
		overlay.hostPlayer = this;
		View view = overlay.getView();
		// A view that already has a parent is not added again, as when the same overlay is added
		// twice.
		if (view != null && view.getParent() == null)
		{
			addView(view);
		}
		overlay.onPlayerAttached(this);
		// The new overlay gets the current state at once, so its visibility matches the player
		// before any change.
		overlay.onPlayerStateChanged(this, state);
		if (video != null && overlay instanceof OverlayListener)
		{
			((OverlayListener) overlay).bindVideo(video);
		}
	}

	public void removeOverlay(BaseView overlay)
	{
		// Does nothing unless this exact overlay is the one stored under its name.
		if (overlay == null || overlays.get(overlay.getOverlayName()) != overlay)
		{
			return;
		}
		overlays.remove(overlay.getOverlayName());
		View view = overlay.getView();
		if (view != null && view.getParent() == this)
		{
			removeView(view);
		}
		overlay.onPlayerDetached(this);
	}

	private List<BaseView> overlayList()
	{
		// A copy, so an overlay can add or remove overlays while being notified.
		return new ArrayList<BaseView>(overlays.values());
	}

	private List<PlayerListener> receivers()
	{
		// Overlays come first, then the listeners from addListener; the copy lets a receiver
		// change either collection during a callback.
		List<PlayerListener> all = new ArrayList<PlayerListener>(overlays.values());
		all.addAll(playerListeners);
		return all;
	}

	/**
	 * Plays the video at the chosen quality, and hands it to the overlays that show its data.
	 */
	@Override
	public void setVideo(Video video)
	{
		this.video = video;
		// The stream URL is baseUrl plus the path stored for the current quality.
		openVideo(video.baseUrl + video.videoPaths.get(quality), true, 0);
		play();
		for (BaseView overlay : overlayList())
		{
			if (overlay instanceof OverlayListener)
			{
				((OverlayListener) overlay).bindVideo(video);
			}
		}
	}

	@Override
	public QualityType getQuality()
	{
		return quality;
	}

	/**
	 * Switches the video to the quality, going on from the same position, playing if it was.
	 */
	@Override
	public void setQuality(QualityType quality)
	{
		this.quality = quality;
		if (video != null && video.videoPaths.get(quality) != null)
		{
			// A video still preparing with a pending play counts as playing.
			boolean playing = isPlaying() || playWhenPrepared;
			// The position is read before openVideo releases the old player, and becomes the new
			// one's start.
			openVideo(video.baseUrl + video.videoPaths.get(quality), true, getCurrentPosition());
			if (playing)
			{
				play();
			}
		}
		// Config listeners hear the new quality even when no video is set or it has no path for
		// that quality.
		for (BaseView overlay : overlayList())
		{
			if (overlay instanceof PlayerConfigListener)
			{
				((PlayerConfigListener) overlay).onQualityChanged(quality);
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		setState(PlayerState.COMPLETED);
		notifyPlaybackStopped();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		DeviceLog.error("Video error " + what + "/" + extra);
		handler.removeCallbacks(positionTicker);
		setState(PlayerState.ERROR);
		// Returning true marks the error handled, so MediaPlayer doesn't go on to call
		// onCompletion.
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		for (PlayerListener listener : receivers())
		{
			listener.onBufferingUpdate(this, percent);
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		for (PlayerListener listener : receivers())
		{
			listener.onSeekComplete(this);
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		// A second BUFFERING_START while buffering is ignored, so the saved state is not
		// overwritten with BUFFERING.
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && state != PlayerState.BUFFERING)
		{
			stateBeforeBuffering = state;
			setState(PlayerState.BUFFERING);
		}
		else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && state == PlayerState.BUFFERING)
		{
			setState(stateBeforeBuffering);
			// The ticker stopped during buffering because the state was not STARTED, so it is
			// posted again here.
			if (stateBeforeBuffering == PlayerState.STARTED)
			{
				handler.removeCallbacks(positionTicker);
				handler.post(positionTicker);
			}
		}
		return false;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		for (PlayerListener listener : receivers())
		{
			listener.onConfigurationChanged(this, newConfig);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		surfaceHolder = holder;
		if (mediaPlayer != null)
		{
			mediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// The display is detached while the surface is gone; surfaceCreated attaches the new
		// holder.
		surfaceHolder = null;
		if (mediaPlayer != null)
		{
			mediaPlayer.setDisplay(null);
		}
	}
}

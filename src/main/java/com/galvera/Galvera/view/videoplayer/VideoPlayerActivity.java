/*
 * Chooses a player from the "videoId" extra. A missing extra or 0 builds an EditorPlayerView on
 * the session's audio track store. Any other id builds a generic player with a stack of overlays
 * and fetches that video's JSON from the API. A successful fetch sets the video, and any failure
 * puts the player into ERROR. The player is the content view and is paused and released along with
 * the activity.
 */
package com.galvera.Galvera.view.videoplayer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;

import com.galvera.Galvera.communication.http.ApiClient;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.communication.http.JsonResponseHandler;
import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.model.Video;
import com.galvera.Galvera.session.AudioTrackStoreProvider;
import com.galvera.Galvera.view.videoplayer.editor.BottomBarView;
import com.galvera.Galvera.view.videoplayer.editor.CommentaryAudioOverlay;
import com.galvera.Galvera.view.videoplayer.editor.EndscreenView;
import com.galvera.Galvera.view.videoplayer.editor.ErrorIndicatorView;
import com.galvera.Galvera.view.videoplayer.editor.FaceCamOverlay;
import com.galvera.Galvera.view.videoplayer.editor.HeaderOverlay;
import com.galvera.Galvera.view.videoplayer.editor.LoadingOverlay;
import com.galvera.Galvera.view.videoplayer.editor.PlayPauseOverlay;
import com.galvera.Galvera.view.videoplayer.editor.TimelineOverlay;

import org.json.JSONObject;

/**
 * Shows the editor on the current session, or, given a "videoId", the watch player on that
 * video of the API.
 */
public final class VideoPlayerActivity extends Activity
{
	private GalveraGenericVideoPlayerView player;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// 0 is both the default for a missing extra and the value that selects the editor.
		long videoId = getIntent().getLongExtra("videoId", 0);
		if (videoId == 0)
		{
			player = new EditorPlayerView(this, AudioTrackStoreProvider.getStore());
		}
		else
		{
			player = new GalveraGenericVideoPlayerView(this);
			player.addOverlay(new BottomBarView(this));
			player.addOverlay(new TimelineOverlay(this));
			player.addOverlay(new PlayPauseOverlay(this));
			player.addOverlay(new HeaderOverlay(this));
			player.addOverlay(new EndscreenView(this));
			player.addOverlay(new FaceCamOverlay(this));
			player.addOverlay(new CommentaryAudioOverlay(this));
			player.addOverlay(new LoadingOverlay(this));
			player.addOverlay(new ErrorIndicatorView(this));
			// The request runs while the player is already on screen; its handler sets the video
			// or the error state once the response arrives.
			ApiClient.send(HttpMethod.GET, "/videos/" + videoId, null, new JsonResponseHandler()
			{
				@Override
				public void onProgress(long totalBytes)
				{
				}

				@Override
				public void onError(Exception e)
				{
					DeviceLog.error("Cannot load video: " + e);
					player.setState(GalveraGenericVideoPlayerView.PlayerState.ERROR);
				}

				@Override
				public void onSuccess(Object object)
				{
					try
					{
						// A failed cast or a Video constructor that throws goes to onError, so a
						// malformed body also ends in the ERROR state.
						player.setVideo(new Video((JSONObject) object));
					}
					catch (Exception e)
					{
						onError(e);
					}
				}
			});
		}
		player.setBackgroundColor(Color.BLACK);
		setContentView(player);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Playback stops whenever the activity leaves the foreground.
		player.pause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The player's resources are freed together with the activity.
		player.release();
	}
}

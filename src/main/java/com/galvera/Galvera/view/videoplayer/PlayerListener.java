/*
 * Callbacks that a player view sends to its overlays and listeners about opening and closing a
 * video, buffering, position and duration in milliseconds, seeks, state changes and configuration
 * changes.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.res.Configuration;

import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;

/**
 * What a player tells its overlays and listeners.
 */
public interface PlayerListener
{
	void onVideoOpened(GalveraGenericVideoPlayerView player);

	void onVideoClosed(GalveraGenericVideoPlayerView player);

	void onBufferingUpdate(GalveraGenericVideoPlayerView player, int percent);

	void onPlayerPosition(GalveraGenericVideoPlayerView player, int positionMs, int durationMs);

	/**
	 * Unlike the other callbacks, it receives only the position and no player.
	 */
	void onSeekRequested(int positionMs);

	void onSeekComplete(GalveraGenericVideoPlayerView player);

	void onPlayerStateChanged(GalveraGenericVideoPlayerView player, PlayerState state);

	void onConfigurationChanged(GalveraGenericVideoPlayerView player, Configuration configuration);
}

/*
 * Base for player overlays: the player sets hostPlayer and calls onPlayerAttached and
 * onPlayerDetached as it adds and removes the overlay, and routes each PlayerListener event here.
 * By default only a state change does anything, switching the view's visibility by autoShowStates;
 * subclasses override the rest. Visibility, enabling and layout act on getView's result and do
 * nothing when it is null.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * An overlay of a player: it owns the view that getView returns, which the player shows in the
 * states of autoShowStates (all by default) and hides in the others.
 */
public abstract class BaseView implements PlayerListener
{
	protected Context context;
	/**
	 * Set by the player's addOverlay; null until the overlay has been added.
	 */
	protected GalveraGenericVideoPlayerView hostPlayer;
	/**
	 * EnumSet.allOf starts with every PlayerState, so a new overlay shows in all states until some
	 * are removed.
	 */
	protected final Set<PlayerState> autoShowStates = EnumSet.allOf(PlayerState.class);
	/**
	 * Each change to this list is made under the list's own lock.
	 */
	protected final List<PlayerListener> listeners = new ArrayList<PlayerListener>();

	public BaseView(Context context)
	{
		this.context = context;
	}

	public abstract String getOverlayName();

	public abstract View getView();

	public void addAutoShowState(PlayerState state)
	{
		autoShowStates.add(state);
	}

	public void removeAutoShowState(PlayerState state)
	{
		autoShowStates.remove(state);
	}

	public void addListener(PlayerListener listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeListener(PlayerListener listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	protected View inflate(int layoutId)
	{
		// Inflated with no parent, so the XML root's layout params are not applied; the player
		// adds the view itself in addOverlay.
		return LayoutInflater.from(context).inflate(layoutId, null);
	}

	public Resources getResources()
	{
		return context.getResources();
	}

	public String getString(int resId)
	{
		return context.getString(resId);
	}

	public void show()
	{
		setVisibility(View.VISIBLE);
	}

	public void hide()
	{
		setVisibility(View.GONE);
	}

	private void setVisibility(int visibility)
	{
		View view = getView();
		if (view != null)
		{
			view.setVisibility(visibility);
		}
	}

	/**
	 * Greys the overlay out and stops its controls taking input; enable undoes it.
	 */
	public void disable()
	{
		setEnabled(getView(), false);
	}

	public void enable()
	{
		setEnabled(getView(), true);
	}

	private static void setEnabled(View view, boolean enabled)
	{
		if (view == null)
		{
			return;
		}
		view.setEnabled(enabled);
		// An alpha of 0.3 greys the view out; enabling resets it to fully opaque.
		view.setAlpha(enabled ? 1.0f : 0.3f);
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			// Only direct children are toggled; deeper descendants keep their enabled state,
			// though they fade with the parent's alpha.
			for (int i = 0; i < group.getChildCount(); i++)
			{
				group.getChildAt(i).setEnabled(enabled);
			}
		}
	}

	public void updateLayout()
	{
		View view = getView();
		if (view != null)
		{
			view.requestLayout();
		}
	}

	public void onPlayerAttached(GalveraGenericVideoPlayerView player)
	{
	}

	public void onPlayerDetached(GalveraGenericVideoPlayerView player)
	{
	}

	public void onPlaybackStopped()
	{
	}

	@Override
	public void onVideoOpened(GalveraGenericVideoPlayerView player)
	{
	}

	@Override
	public void onVideoClosed(GalveraGenericVideoPlayerView player)
	{
	}

	@Override
	public void onBufferingUpdate(GalveraGenericVideoPlayerView player, int percent)
	{
	}

	@Override
	public void onPlayerPosition(GalveraGenericVideoPlayerView player, int positionMs, int durationMs)
	{
	}

	@Override
	public void onSeekRequested(int positionMs)
	{
	}

	@Override
	public void onSeekComplete(GalveraGenericVideoPlayerView player)
	{
	}

	@Override
	public void onPlayerStateChanged(GalveraGenericVideoPlayerView player, PlayerState state)
	{
		// For example, after removeAutoShowState(STARTED) the overlay hides when playback starts
		// and shows again on PAUSED.
		if (autoShowStates.contains(state))
		{
			show();
		}
		else
		{
			hide();
		}
	}

	@Override
	public void onConfigurationChanged(GalveraGenericVideoPlayerView player, Configuration configuration)
	{
	}
}

package com.galvera.Galvera.communication;

import android.app.Activity;
import android.content.Context;

/**
 * The game's current activity, set at start, and the events the SDK sends to the game. An event
 * goes to the host class registered with GalveraNativeBridge as onGalveraEvent(name, arg).
 */
public final class AppContext
{
	public enum BridgeEvent
	{
		FACECAM_PERMISSIONS_RESULT,
		FACECAM_SESSION_STARTED,
		FACECAM_SESSION_STOPPED,
		VIDEO_RECORDED
	}

	private static Activity activity;

	public static void setActivity(Activity current)
	{
		activity = current;
	}

	public static Activity getActivity()
	{
		return activity;
	}

	public static Context getContext()
	{
		// Throws NullPointerException until setActivity has been called with an activity.
		return activity.getApplicationContext();
	}

	public static void send(BridgeEvent event)
	{
		send(event, null);
	}

	public static void send(BridgeEvent event, Object arg)
	{
		// The host receives event.name(), so renaming a constant changes the string the game sees.
		GalveraNativeBridge.callStaticVoidMethod(false, false, "onGalveraEvent", event.name(), arg);
	}
}

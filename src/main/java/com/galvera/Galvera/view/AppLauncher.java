package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.AppContext;

import java.util.HashMap;

/**
 * Opens the Galvera screen over the game's activity and hands its result to the listener given
 * at launch. Any other intent is started from the screen, which hands back that activity's return
 * (2 for RESULT_OK, else 0).
 */
public final class AppLauncher
{
	/**
	 * Listeners by launch id, guarded by the class lock. An entry lives until its screen closes
	 * and deliver takes it out.
	 */
	private static final HashMap<Integer, ActivityResultListener> listeners = new HashMap<Integer, ActivityResultListener>();
	private static int nextId = 1;

	public static Intent createIntent(ViewAction action)
	{
		Intent intent = new Intent(AppContext.getContext(), GalveraActivity.class);
		intent.putExtra("action", action.name());
		return intent;
	}

	public static synchronized void launch(Intent intent, ActivityResultListener listener)
	{
		// An intent for any other activity is wrapped as "forward". The screen starts it for
		// result and hands that result back.
		if (intent.getComponent() == null || !intent.getComponent().getClassName().equals(GalveraActivity.class.getName()))
		{
			intent = new Intent(AppContext.getContext(), GalveraActivity.class).putExtra("forward", intent);
		}
		if (listener != null)
		{
			// Ids start at 1, so 0 (what getIntExtra returns when "launchId" is missing) never
			// matches a listener.
			int id = nextId++;
			listeners.put(id, listener);
			intent.putExtra("launchId", id);
		}
		AppContext.getActivity().startActivity(intent);
	}

	/**
	 * Starts the installed app with its launch intent.
	 */
	public static void launch(String packageName)
	{
		Activity activity = AppContext.getActivity();
		activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage(packageName));
	}

	/**
	 * Called once by the screen when it closes; a screen launched without a listener is ignored.
	 */
	static void deliver(Intent launched, int resultCode, Bundle extras)
	{
		ActivityResultListener listener;
		synchronized (AppLauncher.class)
		{
			// Removed under the lock, so a second delivery for the same launch finds nothing.
			listener = listeners.remove(launched.getIntExtra("launchId", 0));
		}
		if (listener != null)
		{
			// Called outside the lock, so the listener may launch again.
			listener.onActivityResult(resultCode, launched, extras);
		}
	}
}

package com.galvera.Galvera.config;

import android.os.Handler;
import android.os.Looper;

import com.galvera.Galvera.communication.AppContext;

import java.util.HashMap;

/**
 * The SDK's string settings, such as the server addresses, set by the game at start. Keys:
 * kGalveraAPIURLKey (the API base), kGalveraAppAPIURLKey (the site and app API base, ending in
 * "/"), kGalveraAccessTokenURLKey (the token URL) and kGalveraDefaultPathKey (the site's start
 * page).
 */
public final class AppConfig
{
	private static final HashMap<String, String> values = new HashMap<String, String>();
	private static Handler handler;

	public static String get(String key)
	{
		return values.get(key);
	}

	public static void set(String key, String value)
	{
		// A null value reads back as null, the same as an unset key.
		values.put(key, value);
	}

	/**
	 * The SDK's number settings; 4003 is the video player's button-bar height in px, 48 dp.
	 */
	public static int getInt(int key)
	{
		switch (key)
		{
			case 4003:
				// Rounds dp to px. On a 2.0-density screen, 48 * 2.0 + 0.5 = 96.5, cast to 96.
				return (int)(48 * AppContext.getContext().getResources().getDisplayMetrics().density + 0.5f);
			default:
				// Any other key gives 0.
				return 0;
		}
	}

	/**
	 * The main thread's handler, where requests are started.
	 */
	public static synchronized Handler getHandler()
	{
		// Made on first use; the lock keeps two threads from making two handlers.
		if (handler == null)
		{
			handler = new Handler(Looper.getMainLooper());
		}
		return handler;
	}
}

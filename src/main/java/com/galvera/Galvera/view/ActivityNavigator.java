package com.galvera.Galvera.view;

import android.content.Intent;

import com.galvera.Galvera.communication.ActivityResultListener;

/**
 * Opens the Galvera screen on a page of the site, through AppLauncher; the listener gets the
 * screen's result when it closes.
 */
public final class ActivityNavigator
{
	/**
	 * OLD_OR_NEW_ACTIVITY keeps one screen: an open one closes (its listener gets 0) and the new
	 * one takes its place. NEW_ACTIVITY opens the screen over any open one.
	 */
	public enum NavigationMode
	{
		OLD_OR_NEW_ACTIVITY,
		NEW_ACTIVITY
	}

	/**
	 * path is a site path such as "/videos/42"; null opens the start page.
	 */
	public static void open(String path, NavigationMode mode, ActivityResultListener listener)
	{
		// Both entry points open the HOME action; only the extra differs.
		launch(mode, AppLauncher.createIntent(ViewAction.HOME).putExtra("path", path), listener);
	}

	/**
	 * Opens the start page for a result: when the site sends the screen to
	 * "galvera://result/<requestCode>?path=<path>", the listener gets 50001 with that "path".
	 */
	public static void openForResult(NavigationMode mode, ActivityResultListener listener, int requestCode)
	{
		launch(mode, AppLauncher.createIntent(ViewAction.HOME).putExtra("redirect_uri", "galvera://result/" + requestCode), listener);
	}

	private static void launch(NavigationMode mode, Intent intent, ActivityResultListener listener)
	{
		if (mode == NavigationMode.OLD_OR_NEW_ACTIVITY)
		{
			// Closes first so the new screen replaces the old one rather than stacking on it.
			GalveraActivity.close();
		}
		AppLauncher.launch(intent, listener);
	}
}

package com.galvera.Galvera.view;

import android.content.Intent;
import android.net.Uri;

import com.galvera.Galvera.communication.AppContext;
import com.galvera.Galvera.model.AppInfo;

/**
 * Opens the app's store page (market://details?id=<package name>) over the game.
 */
public final class AppStoreOpener implements Runnable
{
	private final AppInfo app;

	public AppStoreOpener(AppInfo app)
	{
		this.app = app;
	}

	@Override
	public void run()
	{
		// The package name goes into the URI as it stands, and the page opens from the game's
		// activity.
		AppContext.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.packageName)));
	}
}

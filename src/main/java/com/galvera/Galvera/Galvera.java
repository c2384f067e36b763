package com.galvera.Galvera;

import android.app.Activity;
import android.content.Intent;

import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.communication.AppContext;
import com.galvera.Galvera.communication.abtest.AbTestManager;
import com.galvera.Galvera.communication.email.Callback;
import com.galvera.Galvera.communication.email.EmailIntent;
import com.galvera.Galvera.communication.email.EmailResultListener;
import com.galvera.Galvera.communication.prefetch.PrefetchManager;
import com.galvera.Galvera.config.AppConfig;
import com.galvera.Galvera.config.OAuthClient;
import com.galvera.Galvera.device.DeviceInfo;
import com.galvera.Galvera.model.EmailMessage;
import com.galvera.Galvera.session.AudioTrackStoreProvider;
import com.galvera.Galvera.view.AppLauncher;
import com.galvera.Galvera.view.GalveraActivity;
import com.galvera.Galvera.view.ViewAction;
import com.galvera.Galvera.view.videoplayer.VideoPlayerActivity;

import java.util.Map;

/**
 * The SDK's entry for a game.
 */
public final class Galvera
{
	/**
	 * Starts the SDK from the game's activity and opens the Galvera screen. settings holds the
	 * AppConfig keys (the server addresses and the start page); the client id, secret and redirect
	 * URI are the game's OAuth client. The saved account is restored, the A/B tests load for this
	 * device, and the prefetch cache is refreshed.
	 */
	public static void start(Activity activity, Map<String, String> settings, String clientId, String clientSecret, String redirectUri)
	{
		// Set first: showEditor, showVideo and AppContext.getContext all read this activity.
		AppContext.setActivity(activity);
		for (Map.Entry<String, String> setting : settings.entrySet())
		{
			AppConfig.set(setting.getKey(), setting.getValue());
		}
		// The OAuth client is set before the account is restored and before the screen opens.
		OAuthClient.clientId = clientId;
		OAuthClient.clientSecret = clientSecret;
		OAuthClient.redirectUri = redirectUri;
		AccountManager.restoreAccount();
		// The A/B identity is the device id, so test groups follow the device.
		AbTestManager.setIdentity(DeviceInfo.getDeviceId());
		PrefetchManager.resetCache();
		// Opens the Galvera screen at HOME with no result listener.
		AppLauncher.launch(AppLauncher.createIntent(ViewAction.HOME), null);
	}

	/**
	 * Opens the player's email app on the message; the callback runs when the player is back.
	 */
	public static void sendEmail(EmailMessage message, Callback callback)
	{
		AppLauncher.launch(EmailIntent.createEmailIntent(message), new EmailResultListener(callback));
	}

	/**
	 * Closes the Galvera screen.
	 */
	public static void hideGalvera()
	{
		GalveraActivity.close();
	}

	/**
	 * Opens the video editor on the session that the game just recorded.
	 */
	public static void showEditor()
	{
		// Null until start has run, in which case this throws NullPointerException.
		Activity activity = AppContext.getActivity();
		activity.startActivity(new Intent(activity, VideoPlayerActivity.class));
	}

	/**
	 * Plays a video of the site in the watch player.
	 */
	public static void showVideo(long videoId)
	{
		Activity activity = AppContext.getActivity();
		// The id goes in as a long extra named "videoId".
		activity.startActivity(new Intent(activity, VideoPlayerActivity.class).putExtra("videoId", videoId));
	}

	/**
	 * Sharing needs a recorded screen track to share.
	 */
	public static boolean canShowSharing()
	{
		return AudioTrackStoreProvider.getStore().getPlayableItemType() != null;
	}
}

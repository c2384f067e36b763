/*
 * Reports device facts to the servers. It gives a random device id, made once and kept in private
 * preferences, and a JSON object of the app build, platform, OS version, model, tablet and
 * debuggable flags, and installer. The state field tells whether the game's native recording layer
 * is ready.
 */
package com.galvera.Galvera.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;

import com.galvera.Galvera.communication.AppContext;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the SDK tells the servers about the device, its lasting identifier, and the state of the
 * game's native recording layer.
 */
public final class DeviceInfo
{
	public enum RecordingStatus
	{
		NOT_READY,
		READY
	}

	/**
	 * Volatile, so a value written on one thread is seen by readers on other threads.
	 */
	public static volatile RecordingStatus state = RecordingStatus.NOT_READY;

	/**
	 * A random identifier made once and kept in the SDK's preferences.
	 */
	public static synchronized String getDeviceId()
	{
		SharedPreferences pref = AppContext.getContext().getSharedPreferences("EpDevicePrefsFile", Context.MODE_PRIVATE);
		String id = pref.getString("identifier", null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			// commit writes before returning, so the saved id is on disk by the time it is handed
			// out.
			pref.edit().putString("identifier", id).commit();
		}
		return id;
	}

	public static JSONObject getInfo()
	{
		Context context = AppContext.getContext();
		JSONObject info = new JSONObject();
		try
		{
			// Falls back to "0" when the package lookup throws or versionName is null.
			String build = "0";
			try
			{
				build = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			}
			catch (Exception e)
			{
			}
			info.put("build", build == null ? "0" : build);
			info.put("platform", "android");
			info.put("platformVersion", Build.VERSION.RELEASE);
			info.put("deviceType", Build.MODEL);
			// True for the large and xlarge screen size classes.
			info.put("tablet", (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
			// Reported as sandbox when the app is built debuggable.
			info.put("sandbox", (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
			String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
			// The key is left out when the installer is null.
			if (installer != null)
			{
				info.put("installerPackageName", installer);
			}
		}
		catch (JSONException e)
		{
		}
		// If a JSONException stops the puts, the keys already added are still returned.
		return info;
	}
}

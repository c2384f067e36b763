/*
 * Thin wrappers over Android's Log at debug, info, warning and error levels, all under one tag so
 * the SDK's lines can be filtered together.
 */
package com.galvera.Galvera.device;

import android.util.Log;

/**
 * The SDK's log, under the tag "Galvera".
 */
public final class DeviceLog
{
	private static final String TAG = "Galvera";

	public static void log(String message)
	{
		Log.d(TAG, message);
	}

	public static void info(String message)
	{
		Log.i(TAG, message);
	}

	public static void warn(String message)
	{
		Log.w(TAG, message);
	}

	public static void error(String message)
	{
		Log.e(TAG, message);
	}
}

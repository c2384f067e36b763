/*
 * Posts an Event's JSON to the app API. Failures are logged as warnings and progress and success
 * are ignored, so callers never learn the outcome.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.communication.http.ApiClient;
import com.galvera.Galvera.communication.http.EmptyResponseHandler;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.config.AppConfig;
import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.event.Event;

/**
 * Sends analytics events to the app API; failures are only logged.
 */
public final class SessionInfo
{
	public static void sendEvent(String endpoint, Event event)
	{
		// The address is plain concatenation with no separator added. EventBridge's default
		// "event/player" is appended directly after the kGalveraAppAPIURLKey value.
		ApiClient.sendJson(HttpMethod.POST, AppConfig.get("kGalveraAppAPIURLKey") + endpoint, event.toJson(), new EmptyResponseHandler()
		{
			@Override
			public void onProgress(long totalBytes)
			{
			}

			@Override
			public void onError(Exception e)
			{
				DeviceLog.warn("Could not send event: " + e.getMessage());
			}

			@Override
			public void onSuccess(Object object)
			{
			}
		});
	}
}

/*
 * Handles the result of the test-list load started by AbTestManager.loadTests. On success it
 * writes the server's assignments into the shared maps and notifies listeners; on failure it
 * schedules retries on a shared daemon timer.
 */
package com.galvera.Galvera.communication.abtest;

import com.galvera.Galvera.communication.http.ResultCallback;
import com.galvera.Galvera.device.DeviceLog;

import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TestsLoadCallback implements ResultCallback
{
	// One daemon thread serves every retry, so failed loads start no new threads.
	private static final Timer timer = new Timer(true);

	TestsLoadCallback()
	{
	}

	@Override
	public final void onProgress(long current)
	{
	}

	@Override
	public final void onError(Exception e)
	{
		// retryCount starts at 0 and rises to 5, so a load gets five retries 10 s apart before
		// this branch logs and stops.
		if (AbTestManager.retryCount > 4)
		{
			DeviceLog.info("Giving up loading tests after " + AbTestManager.retryCount + " tries");
		}
		else
		{
			AbTestManager.retryCount++;
			DeviceLog.info("Failed to load tests from server, retry in 10 seconds");
	
			// Cleared first so that loadTests, called from the retry task, is not skipped.
			AbTestManager.loading = false;
			timer.schedule(new TestsRetryTask(this), 10 * 1000);
		}
	}

	@Override
	public final void onSuccess(Object object)
	{
		JSONArray response = (JSONArray) object;

		AbTestManager.loading = false;

		for (int i = 0; i < response.length(); i++)
		{
			try
			{
				JSONObject testObject = response.getJSONObject(i);
				AbTestManager.selections.put(testObject.getString("id"), testObject.getString("selection"));
				// A test counts as a winner only when its "winner" field is present and non-empty.
				AbTestManager.winners.put(testObject.getString("id"), testObject.has("winner") && testObject.getString("winner").length() > 0);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		for (AbTestListener listener : AbTestManager.listeners)
		{
			listener.onTestsLoaded();
		}
	}
}

package com.galvera.Galvera.communication.abtest;

import com.galvera.Galvera.communication.http.JsonResponseHandler;

import java.util.Timer;

/**
 * Handler for a selection post. Only errors act, by scheduling a resend of the same selection.
 */
final class SelectionCallback implements JsonResponseHandler
{
	// One daemon thread serves every resend, so repeated failures start no new threads.
	private static final Timer timer = new Timer(true);
	final String testId;
	final String alternative;

	SelectionCallback(String testId, String alternative)
	{
		this.testId = testId;
		this.alternative = alternative;
	}

	@Override
	public final void onProgress(long current)
	{
	}

	@Override
	public final void onError(Exception e)
	{
		// Retry in 5 seconds
		// Each failure schedules on the shared timer, and the resend fires after 5 * 1000 = 5000 ms.
		timer.schedule(new SelectionRetryTask(this), 5 * 1000);
	}

	@Override
	public final void onSuccess(Object object)
	{
	}
}

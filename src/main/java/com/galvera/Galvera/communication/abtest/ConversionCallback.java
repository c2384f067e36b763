package com.galvera.Galvera.communication.abtest;

import com.galvera.Galvera.communication.http.JsonResponseHandler;

import java.util.Timer;

/**
 * Handler for a conversion post. Success and progress are ignored, and errors schedule a resend.
 */
final class ConversionCallback implements JsonResponseHandler
{
	// One daemon thread serves every resend, so repeated failures start no new threads.
	private static final Timer timer = new Timer(true);
	final String testId;

	ConversionCallback(String testId)
	{
		this.testId = testId;
	}

	@Override
	public final void onProgress(long current)
	{
	}

	@Override
	public final void onError(Exception e)
	{
		// Retry in 5 seconds
		// The resend fires after 5000 ms on the shared timer.
		timer.schedule(new ConversionRetryTask(this), 5 * 1000);
	}

	@Override
	public final void onSuccess(Object object)
	{
	}
}

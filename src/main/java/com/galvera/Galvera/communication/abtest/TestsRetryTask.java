/*
 * Timer task that reruns AbTestManager.loadTests, which sends a new request with a new
 * TestsLoadCallback.
 */
package com.galvera.Galvera.communication.abtest;

import java.util.TimerTask;

final class TestsRetryTask extends TimerTask
{
	final TestsLoadCallback owner;

	TestsRetryTask(TestsLoadCallback callback)
	{
		this.owner = callback;
	}

	@Override
	public final void run()
	{
		AbTestManager.loadTests();
	}
}

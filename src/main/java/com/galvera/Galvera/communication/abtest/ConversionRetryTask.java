/*
 * Timer task that resends a failed conversion by calling AbTestManager.postConversion with its
 * callback's test id.
 */
package com.galvera.Galvera.communication.abtest;

import java.util.TimerTask;

final class ConversionRetryTask extends TimerTask
{
	final ConversionCallback owner;

	ConversionRetryTask(ConversionCallback owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		AbTestManager.postConversion(owner.testId);
	}
}

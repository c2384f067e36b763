/*
 * Timer task that resends a failed selection through AbTestManager.postSelection, using the test
 * id and variant held by its callback.
 */
package com.galvera.Galvera.communication.abtest;

import java.util.TimerTask;

final class SelectionRetryTask extends TimerTask
{
	final SelectionCallback owner;

	SelectionRetryTask(SelectionCallback owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		AbTestManager.postSelection(owner.testId, owner.alternative);
	}
}

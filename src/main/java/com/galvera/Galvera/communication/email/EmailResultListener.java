package com.galvera.Galvera.communication.email;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;

/**
 * Adapts an activity result to a single no-argument callback; the result code, result intent and
 * bundle are all ignored.
 */
public final class EmailResultListener implements ActivityResultListener
{
	final Callback callback;

	public EmailResultListener(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	public final void onActivityResult(int resultCode, Intent intent, Bundle bundle)
	{
		// Fires on every result, even a cancel, so the callback can't tell whether the email was
		// sent.
		callback.onDone();
	}
}

/*
 * Builds an Android send intent for an email message, copying each non-null recipient, subject,
 * body, cc and bcc field into its standard extra, so a null field adds no extra at all.
 */
package com.galvera.Galvera.communication.email;

import android.content.Intent;

import com.galvera.Galvera.model.EmailMessage;

public final class EmailIntent
{
	public static Intent createEmailIntent(EmailMessage message)
	{
		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		if ( message.to != null )
		{
			emailIntent.putExtra(Intent.EXTRA_EMAIL, message.to);
		}
		if ( message.subject != null )
		{
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, message.subject);
		}
		if ( message.text != null )
		{
			emailIntent.putExtra(Intent.EXTRA_TEXT, message.text);
		}
		if ( message.cc != null )
		{
			emailIntent.putExtra(Intent.EXTRA_CC, message.cc);
		}
		if ( message.bcc != null )
		{
			emailIntent.putExtra(Intent.EXTRA_BCC, message.bcc);
		}
		// The message/rfc822 type is set on every intent, whatever fields were filled.
		emailIntent.setType("message/rfc822");
		return emailIntent;
	}
}

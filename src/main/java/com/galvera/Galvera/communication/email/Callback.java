/*
 * Declares a no-argument completion hook that the email result listener invokes.
 */
package com.galvera.Galvera.communication.email;

public abstract interface Callback
{
	public abstract void onDone();
}

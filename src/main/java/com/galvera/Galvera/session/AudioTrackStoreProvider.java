package com.galvera.Galvera.session;

/**
 * Holds the current recording session, and starts a new one when there is none or the last was
 * cleaned.
 */
public final class AudioTrackStoreProvider
{
	private static AudioTrackStore current;

	public static synchronized AudioTrackStore getStore()
	{
		// A cleaned store is never handed out again.
		if (current == null || current.cleaned)
		{
			current = new AudioTrackStore();
		}
		return current;
	}
}

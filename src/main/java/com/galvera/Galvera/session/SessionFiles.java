package com.galvera.Galvera.session;

import com.galvera.Galvera.model.FileStore;

/**
 * Recording sessions live in "sessions" under the SDK's files, one folder each.
 */
public final class SessionFiles
{
	public static String getRootDirectory()
	{
		// This call does not create the sessions folder itself.
		return FileStore.getRootDirectory() + "/sessions";
	}
}

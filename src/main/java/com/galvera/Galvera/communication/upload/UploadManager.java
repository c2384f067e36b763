/*
 * Keeps one SessionUpload per recording session, made on first request, so later calls for the
 * same session get the same object.
 */
package com.galvera.Galvera.communication.upload;

import com.galvera.Galvera.session.AudioTrackStore;

import java.util.HashMap;

/**
 * Holds one upload per recording session.
 */
public final class UploadManager
{
	/**
	 * Keyed by the store's sessionId; nothing here removes an entry.
	 */
	private static final HashMap<String, SessionUpload> uploads = new HashMap<String, SessionUpload>();

	/**
	 * Synchronized so two threads asking for one session cannot each make an upload.
	 */
	public static synchronized SessionUpload getUpload(AudioTrackStore store)
	{
		SessionUpload upload = uploads.get(store.sessionId);
		if (upload == null)
		{
			upload = new SessionUpload();
			uploads.put(store.sessionId, upload);
		}
		return upload;
	}
}

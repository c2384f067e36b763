/*
 * Told about a recording session's life: updates, cleaning, closing, and recording start and stop.
 */
package com.galvera.Galvera.session;

public interface SessionListener
{
	void onUpdate(AudioTrackStore store);

	void onClean(AudioTrackStore store);

	void onClose(AudioTrackStore store);

	void onRecordingStarted(AudioTrackStore store);

	void onRecordingStopped(AudioTrackStore store);
}

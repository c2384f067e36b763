/*
 * Gets a track type's finished file path, or the error that stopped it.
 */
package com.galvera.Galvera.session;

public interface ItemCallback
{
	void onItemReady(AudioTrackType type, String path);

	void onItemFailed(AudioTrackType type, Exception error);
}

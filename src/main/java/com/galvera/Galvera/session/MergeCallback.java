package com.galvera.Galvera.session;

/**
 * Takes a merged file on to the trim, or reports the merge's failure.
 */
final class MergeCallback implements ItemCallback
{
	private final AudioTrackStore store;

	MergeCallback(AudioTrackStore store)
	{
		this.store = store;
	}

	@Override
	public void onItemReady(AudioTrackType type, String path)
	{
		// The merged path goes on to trimAndNotify. A failure is reported at once, with no trim.
		store.trimAndNotify(type, path);
	}

	@Override
	public void onItemFailed(AudioTrackType type, Exception error)
	{
		store.notifyItemFailed(type, error);
	}
}

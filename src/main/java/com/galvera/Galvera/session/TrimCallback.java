package com.galvera.Galvera.session;

/**
 * After a trim the trimmed copy becomes the type's one item; with nothing cut, the original is
 * reported.
 */
final class TrimCallback implements ExportListener
{
	private final AudioTrackStore store;
	private final String originalPath;
	private final AudioTrackType type;

	TrimCallback(AudioTrackStore store, String originalPath, AudioTrackType type)
	{
		this.store = store;
		this.originalPath = originalPath;
		this.type = type;
	}

	@Override
	public void onExportStep(AudioTrackType tmpType, String outPath)
	{
		// The trimmed file is finished under the original type before the temporary type's items
		// are cleared.
		String path = store.finishItem(type, outPath);
		store.clearItems(tmpType);
		store.notifyItemReady(type, path);
	}

	@Override
	public void onExportEmpty()
	{
		// Nothing was cut, or the export failed, so the untrimmed file is reported as ready.
		store.notifyItemReady(type, originalPath);
	}
}

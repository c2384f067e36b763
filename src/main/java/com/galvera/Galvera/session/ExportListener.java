/*
 * Told the output path of an export for a track type, or that nothing was exported.
 */
package com.galvera.Galvera.session;

public interface ExportListener
{
	void onExportStep(AudioTrackType type, String outPath);

	void onExportEmpty();
}

/*
 * Callbacks for upload progress at two levels, each file as an UploadItem and the whole session as
 * a SessionUpload, covering start, progress, completion and failure.
 */
package com.galvera.Galvera.communication.upload;

public interface UploadListener
{
	void onItemUploadCompleted(UploadItem item);

	void onItemUploadFailed(UploadItem item, Exception error);

	void onItemUploadProgress(UploadItem item);

	void onUploadCompleted(SessionUpload upload);

	void onUploadFailed(SessionUpload upload, Exception error);

	void onUploadProgress(SessionUpload upload);

	void onUploadSessionReceived(SessionUpload upload);

	void onUploadStarted(SessionUpload upload);
}

/*
 * Holds one upload file's track type, byte progress, server response and status, which starts at
 * NONE.
 */
package com.galvera.Galvera.communication.upload;

import com.galvera.Galvera.session.AudioTrackType;

/**
 * One file of a session's upload.
 */
public final class UploadItem
{
	public AudioTrackType type;
	public long bytesCompleted;
	public long bytesTotal;
	public Object response;
	public UploadStatus status = UploadStatus.NONE;
}

/*
 * States of one upload item; each new UploadItem starts at NONE.
 */
package com.galvera.Galvera.communication.upload;

public enum UploadStatus
{
	NONE,
	UPLOADING,
	COMPLETED,
	FAILED,
	CANCELLED
}

/*
 * Stages of a recording session through recording and upload, plus an error state.
 */
package com.galvera.Galvera.session;

public enum SessionStatus
{
	OPEN,
	RECORDING,
	STOPPED,
	CLOSED,
	UPLOADING,
	UPLOADED,
	ERROR
}

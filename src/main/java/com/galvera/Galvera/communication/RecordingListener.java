/*
 * Callbacks when a recording starts and stops; stop receives a VideoEncoder.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.encoding.VideoEncoder;

public interface RecordingListener
{
	void onRecordingStarted();

	void onRecordingStopped(VideoEncoder encoder);
}

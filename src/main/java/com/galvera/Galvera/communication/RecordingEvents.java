package com.galvera.Galvera.communication;

/**
 * Tells the game that a session's screen video was recorded.
 */
public final class RecordingEvents
{
	public static void notifyVideoRecorded()
	{
		// No argument is given, so the host receives ("VIDEO_RECORDED", null).
		AppContext.send(AppContext.BridgeEvent.VIDEO_RECORDED);
	}
}

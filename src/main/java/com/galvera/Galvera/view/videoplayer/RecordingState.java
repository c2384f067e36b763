package com.galvera.Galvera.view.videoplayer;

/**
 * Whether a commentary take is being recorded, and whether the last one finished well.
 */
public final class RecordingState
{
	/**
	 * Volatile, so a write on one thread is seen by reads on others. The two flags are not updated
	 * together.
	 */
	private static volatile boolean recording;
	private static volatile boolean successRecording;

	public static void setRecording(boolean value)
	{
		recording = value;
	}

	public static boolean isRecording()
	{
		return recording;
	}

	public static void setSuccessRecording(boolean value)
	{
		successRecording = value;
	}

	public static boolean getSuccessRecording()
	{
		return successRecording;
	}
}

package com.galvera.Galvera.encoding;

import android.view.Surface;

import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.communication.RecordingListener;

/**
 * The game's native screen encoder as the session sees it: its handle, input surface, recorder
 * state and listener.
 */
public final class VideoEncoder
{
	public enum State
	{
		IDLE,
		RECORDING,
		STOPPING
	}

	public static final class Recorder
	{
		/**
		 * volatile so a state change on one thread is seen on the others.
		 */
		public volatile State state = State.IDLE;
	}

	/**
	 * The native encoder's handle, to be passed to release when done.
	 */
	public long handle;
	public Surface surface;
	public Recorder recorder;
	private RecordingListener listener;

	public void setListener(RecordingListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Hands the native encoder back to the game.
	 */
	public static void release(long handle)
	{
		GalveraNativeBridge.callStaticVoidMethod(false, false, "releaseEncoder", handle);
	}
}

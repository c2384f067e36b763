package com.galvera.Galvera;

/**
 * Face-cam modes: camera preview only, preview and recording, or nothing.
 */
public final class FaceCamState
{
	/**
	 * Plain int constants 0 to 2, not an enum; callers compare these values.
	 */
	public static final int CAMERA = 0;
	public static final int RECORD = 1;
	public static final int NONE = 2;
}

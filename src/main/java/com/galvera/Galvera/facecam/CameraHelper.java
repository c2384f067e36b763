package com.galvera.Galvera.facecam;

import android.hardware.Camera;

import java.util.List;

/**
 * Opens the face camera and picks its sizes.
 */
public final class CameraHelper
{
	/**
	 * Opens the front camera, or the first one when there is no front camera, and fills info; null
	 * when no camera opens.
	 */
	public static Camera openCamera(Camera.CameraInfo info)
	{
		int count = Camera.getNumberOfCameras();
		int chosen = -1;
		for (int i = 0; i < count; i++)
		{
			// info is overwritten on each pass.
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			{
				chosen = i;
				break;
			}
		}
		// No front camera: fall back to camera 0.
		if (chosen < 0 && count > 0)
		{
			chosen = 0;
		}
		// No cameras at all.
		if (chosen < 0)
		{
			return null;
		}
		try
		{
			// Refills info for the chosen camera, since the loop may have left it holding a later
			// one.
			Camera.getCameraInfo(chosen, info);
			// open throws RuntimeException when the camera is in use or disabled; that gives null.
			return Camera.open(chosen);
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	/**
	 * The smallest preview (or picture) size at least 640 wide, else the largest there is.
	 */
	public static Camera.Size getSize(Camera camera, boolean preview)
	{
		Camera.Parameters parameters = camera.getParameters();
		List<Camera.Size> sizes = preview ? parameters.getSupportedPreviewSizes() : parameters.getSupportedPictureSizes();
		Camera.Size best = null;
		for (Camera.Size size : sizes)
		{
			// Keeps the smallest area among widths of 640 or more. Until one turns up, it keeps
			// the largest smaller one. Example: 320x240, 1280x720, 800x600 picks 800x600.
			boolean bigEnough = size.width >= 640;
			if (best == null
					|| (bigEnough && (best.width < 640 || size.width * size.height < best.width * best.height))
					|| (!bigEnough && best.width < 640 && size.width * size.height > best.width * best.height))
			{
				best = size;
			}
		}
		// An empty list leaves best null, so the camera's current size is used.
		return best != null ? best : preview ? parameters.getPreviewSize() : parameters.getPictureSize();
	}
}

package com.galvera.Galvera.facecam;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galvera.Galvera.device.DeviceLog;

import java.io.IOException;

/**
 * Shows the camera's preview: when the surface is made the parameters are applied and the
 * preview starts on it; it stops when the surface goes.
 */
public final class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	private final Camera camera;
	private final Camera.Parameters parameters;

	public CameraPreview(Context context, Camera camera, Camera.Parameters parameters)
	{
		super(context);
		this.camera = camera;
		this.parameters = parameters;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		try
		{
			// The parameters go on only once the surface exists. The display must be set before
			// startPreview.
			camera.setParameters(parameters);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		}
		catch (IOException e)
		{
			// Only setPreviewDisplay's IOException is caught here.
			DeviceLog.error("Could not start the camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Stops the preview only; the camera stays open for its owner.
		camera.stopPreview();
	}
}

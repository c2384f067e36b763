/*
 * Controls a camera preview overlay for a recording session. Static helpers keep preview settings
 * in the native bridge under string keys and convert corners between indices, names and saved
 * session metadata. An instance gathers permissions on a background thread after waiting for the
 * native layer to be ready. startSession then opens the camera, binds its preview to a
 * SurfaceTexture built on a texture id from native code, and reports the start. Frame callbacks
 * notify native code, and stopPreview stops any recorder before the camera, with the previewing
 * and recording flags making repeated starts and stops do nothing.
 */
package com.galvera.Galvera.facecam;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.view.Surface;

import com.galvera.Galvera.GalveraFaceCamColor;
import com.galvera.Galvera.GalveraFaceCamPreviewOrigin;
import com.galvera.Galvera.FaceCamState;
import com.galvera.Galvera.communication.AppContext;
import com.galvera.Galvera.communication.AppContext.BridgeEvent;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.device.PermissionResultListener;
import com.galvera.Galvera.device.DeviceInfo;
import com.galvera.Galvera.device.DeviceInfo.RecordingStatus;
import com.galvera.Galvera.session.AudioTrackStore;
import com.galvera.Galvera.session.AudioTrackStoreProvider;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class FaceCam implements SurfaceTexture.OnFrameAvailableListener, PermissionResultListener
{
	/**
	 * Shared across instances; within this class it is only ever cleared, when a user-requested
	 * stop ends the preview.
	 */
	public static boolean sessionLive = false;
	public static boolean isLiveFaceCamSupported()
	{
		// startSession uses this to choose RECORD; a device lacking streaming support can still
		// reach CAMERA mode through hasCameraSupport.
		return (GalveraDevice.isRecordingSupported() && GalveraDevice.isStreamingSupported() && hasCameraSupport());
	}

	public static boolean hasCameraSupport()
	{
		// Needs both a camera and a microphone, so a device with a camera but no microphone
		// reports false.
		return (GalveraDevice.hasCamera() && GalveraDevice.hasMicrophone());
	}

	public static boolean isDeviceSupported()
	{
		return (GalveraDevice.isDeviceCompatible());
	}

	/**
	 * Each setter and its getter must use the same bridge key, or the value set here is never read
	 * back.
	 */
	public static void setPreviewVisible(boolean visible)
	{
		GalveraNativeBridge.setBoolean("faceCamPreviewVisible", visible);
	}

	public static boolean isPreviewVisible()
	{
		return GalveraNativeBridge.getBoolean("faceCamPreviewVisible", true);
	}

	public static void setPositionX(int position)
	{
		GalveraNativeBridge.setInt("faceCamPreviewPositionX", position);
	}

	public static int getPositionX()
	{
		return GalveraNativeBridge.getInt("faceCamPreviewPositionX", 64);
	}

	public static void setPositionY(int position)
	{
		GalveraNativeBridge.setInt("faceCamPreviewPositionY", position);
	}

	public static void setSideWidth(int width)
	{
		GalveraNativeBridge.setInt("faceCamPreviewSideWidth", width);
	}

	public static int getSideWidth()
	{
		return GalveraNativeBridge.getInt("faceCamPreviewSideWidth", 256);
	}

	public static int getPositionY()
	{
		return GalveraNativeBridge.getInt("faceCamPreviewPositionY", 64);
	}

	public static GalveraFaceCamPreviewOrigin getCameraCorner()
	{
		// The stored index goes through originFromIndex, so any value outside 1 to 3, including 0,
		// yields TOP_LEFT.
		return originFromIndex(GalveraNativeBridge.getInt("faceCamPreviewOrigin", 0));
	}

	public static void setBorderColor(GalveraFaceCamColor color)
	{
		// Stored as four floats in r, g, b, a order, the same order getBorderColor reads back.
		GalveraNativeBridge.setFloatArray("faceCamPreviewBorderColor", new float[] { color.r, color.g, color.b, color.a });
	}

	public static GalveraFaceCamColor getBorderColor()
	{
		// The bridge call's result is not used; the color is read back from this array, which
		// starts as opaque white.
		final float[] color = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
		GalveraNativeBridge.getFloatArray("faceCamPreviewBorderColor", color);
		return new GalveraFaceCamColor(color[0], color[1], color[2], color[3]);
	}

	public static void setBorderWidth(int width)
	{
		GalveraNativeBridge.setInt("faceCamPreviewBorderWidth", width);
	}

	public static int getBorderWidth()
	{
		return GalveraNativeBridge.getInt("faceCamPreviewBorderWidth", 2);
	}

	public static void setTargetTextureId(int surfaceTextureId)
	{
		GalveraNativeBridge.setInt("faceCamTargetTextureId", surfaceTextureId);
	}

	public static void setTargetTextureWidth(int surfaceTextureWidth)
	{
		GalveraNativeBridge.setInt("faceCamTargetTextureWidth", surfaceTextureWidth);
	}

	public static void setTargetTextureHeight(int surfaceTextureHeight)
	{
		GalveraNativeBridge.setInt("faceCamTargetTextureHeight", surfaceTextureHeight);
	}

	/**
	 * Divides the larger side by the smaller when scaled and the smaller by the larger otherwise,
	 * so argument order does not matter: 1280 by 720 gives about 1.78 scaled and 0.5625 unscaled.
	 * A zero side gives Infinity scaled and 0 unscaled.
	 */
	public static float aspectRatio(int width, int height, boolean isScaled)
	{
		return isScaled ?
				(float)Math.max(width, height) / (float)Math.min(width, height) :
				(float)Math.min(width, height) / (float)Math.max(width, height);
	}

	/**
	 * Inverse of originToIndex for 0 to 3; any other index falls back to TOP_LEFT.
	 */
	public static GalveraFaceCamPreviewOrigin originFromIndex(int index)
	{
		switch (index)
		{
			case 1:
				return GalveraFaceCamPreviewOrigin.TOP_RIGHT;
			case 2:
				return GalveraFaceCamPreviewOrigin.BOTTOM_LEFT;
			case 3:
				return GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT;
			default:
				return GalveraFaceCamPreviewOrigin.TOP_LEFT;
		}
	}

	public static int originToIndex(GalveraFaceCamPreviewOrigin origin)
	{
		// A null origin throws NullPointerException here, since Java switches on an enum through
		// its ordinal.
		switch (origin)
		{
			case TOP_LEFT:
				return 0;
			case TOP_RIGHT:
				return 1;
			case BOTTOM_LEFT:
				return 2;
			case BOTTOM_RIGHT:
				return 3;
			default:
				return 0;
		}
	}

	/**
	 * Matches the exact, case-sensitive names that saveCameraCorner writes; null or any other
	 * string, such as "topleft", gives TOP_LEFT.
	 */
	public static GalveraFaceCamPreviewOrigin parseOrigin(String origin)
	{
		if ( origin != null )
		{
			if ( origin.equals("BottomLeft") )
			{
				return GalveraFaceCamPreviewOrigin.BOTTOM_LEFT;
			}
			else if ( origin.equals("BottomRight") )
			{
				return GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT;
			}
			else if ( origin.equals("TopLeft") )
			{
				return GalveraFaceCamPreviewOrigin.TOP_LEFT;
			}
			else if ( origin.equals("TopRight") )
			{
				return GalveraFaceCamPreviewOrigin.TOP_RIGHT;
			}
		}
		return GalveraFaceCamPreviewOrigin.TOP_LEFT;
	}

	/**
	 * Uses its own order, unlike the origin indices: 0 CAMERA, 1 RECORD, 2 NONE; any other index
	 * gives RECORD, the same default the constructor uses for configuredMode.
	 */
	public static int modeFromIndex(int index)
	{
		switch (index)
		{
			case 0:
				return FaceCamState.CAMERA;
			case 1:
				return FaceCamState.RECORD;
			case 2:
				return FaceCamState.NONE;
			default:
				return FaceCamState.RECORD;
		}
	}

	public static GalveraFaceCamPreviewOrigin getSavedCorner()
	{
		final AudioTrackStore session = AudioTrackStoreProvider.getStore();
		// Any missing link, whether store, metadata or key, falls through to TOP_LEFT.
		if ( session != null && session.clientMetadata != null && session.clientMetadata.has("camera_corner") )
		{
			String corner = null;
			try
			{
				corner = (String)session.clientMetadata.get("camera_corner");
			}
			catch (JSONException e)
			{
				// A lookup error is only printed; corner stays null, so the TOP_LEFT default below
				// is returned.
				e.printStackTrace();
			}
			if ( corner != null )
			{
				return parseOrigin(corner);
			}
		}
		return GalveraFaceCamPreviewOrigin.TOP_LEFT;
	}

	/**
	 * Does nothing when session is null; update failures are swallowed, so the saved corner may
	 * remain unchanged.
	 */
	public static void saveCameraCorner(GalveraFaceCamPreviewOrigin origin, AudioTrackStore session)
	{
		if ( session != null )
		{
			String corner = null;
			switch(origin)
			{
				case BOTTOM_LEFT:
					corner = "BottomLeft";
				break;
				case BOTTOM_RIGHT:
					corner = "BottomRight";
				break;
				case TOP_LEFT:
					corner = "TopLeft";
				break;
				case TOP_RIGHT:
					corner = "TopRight";
				break;
			}
			// Only the four named corners produce a string; any other value leaves corner null and
			// nothing is written.
			if ( corner != null )
			{
				try
				{
					final JSONObject json = new JSONObject();
					// Written under camera_corner, the key getSavedCorner reads, with the same
					// names parseOrigin accepts.
					json.put("camera_corner", corner);
					session.mergeClientMetadata(json);
				}
				catch ( Exception e ) {}
			}
		}
	}

	/**
	 * Set either by the native support check or by the runtime permission result; startSession
	 * does nothing while it is false.
	 */
	public boolean permissionsGranted = false;

	/**
	 * The mode actually used for the current session, chosen by startSession starting from
	 * configuredMode.
	 */
	public int mode;
	private int displayRotation;
	public int configuredMode;
	public float[] textureMatrix = new float[16];

	/**
	 * Clockwise angle in degrees, 0 to 359, computed before the front-camera mirror step is
	 * applied.
	 */
	public int cameraOrientation;

	/**
	 * Null means the permission was absent from the last result, which counts as not granted.
	 */
	private Boolean cameraPermission = null;
	private Boolean audioPermission = null;

	public Activity activity = null;
	public AudioTrackStore metadata = null;
	public boolean previewing;
	/**
	 * permissionPending holds back the result event until onPermissionResult runs;
	 * permissionRequested limits the runtime request to once per instance.
	 */
	boolean permissionPending = false;
	boolean permissionRequested = false;
	public Camera.Size recordSize, pictureSize;
	public boolean audioLevelEnabled = false;
	/**
	 * When set, startSession starts a session without opening the camera.
	 */
	public boolean skipCamera = false;

	public Camera camera = null;
	private Camera.CameraInfo cameraInfo = null;
	public SurfaceTexture surfaceTexture = null;
	public MediaRecorder recorder = null;
	public boolean recording;
	/**
	 * Deleted if stopping the recorder fails.
	 */
	public String outputPath;


	public FaceCam()
	{
		previewing = false;
		recording = false;
		permissionsGranted = false;
		configuredMode = FaceCamState.RECORD;
		skipCamera = false;
	}

	/**
	 * Polls with sleeps, so it runs on its own thread rather than the caller's.
	 */
	public final void requestPermissions()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				//Wait for native layer to be in ready state.
				float readyTime = SystemClock.uptimeMillis();
				boolean nativeReady = (DeviceInfo.state == RecordingStatus.READY);

				try
				{
					// Gives up after 10,000 ms of uptime; an exception such as an interrupt ends
					// the wait with the last state read.
					while(!nativeReady && (SystemClock.uptimeMillis() - readyTime) < (10 * 1000))
					{
						//Sleep for 1s, check state again
						Thread.sleep(1 * 1000);
						nativeReady = (DeviceInfo.state == RecordingStatus.READY);
					}
				}
				catch (Exception e) {}
				// If the native layer never became ready, permissionsGranted keeps its current
				// value and is reported straight away.
				if (nativeReady)
				{
					//Wait for updated recording state
					float stateTime = SystemClock.uptimeMillis();
					boolean nativeRecordingState = GalveraNativeBridge.isReadyForRecording();
					// With camera support, the grant comes from the native
					// isFaceCamNativeSupported check; the runtime request is taken only on the
					// other branch.
					if ( hasCameraSupport() )
					{
						try
						{
							while(!nativeRecordingState && (SystemClock.uptimeMillis() - stateTime) < (10 * 1000))
							{
								//Sleep for 1s, check state again
								Thread.sleep(1 * 1000);
								nativeRecordingState = GalveraNativeBridge.isReadyForRecording();
							}
						}
						catch (Exception e) {}
						// The native check runs whether or not the readiness wait timed out.
						FaceCam.this.permissionsGranted = GalveraNativeBridge.callStaticBooleanMethod(false, "isFaceCamNativeSupported");
					}
					else if ( !permissionRequested )
					{
						//Start permission request.
						GalveraDevice.PermissionActivity.setListener(FaceCam.this);
						// On API levels below 23 no request is made, permissionPending stays
						// false, and the result is reported at once.
						if (android.os.Build.VERSION.SDK_INT >= 23 && !permissionRequested )
						{
							// Set before the request so the report at the end of this run is
							// skipped; onPermissionResult clears it and calls requestPermissions
							// again, and that second run, finding permissionRequested set, reports
							// the final result.
							permissionPending = true;
							permissionRequested = true;
							GalveraDevice.startPermissionRequest("GalveraLiveFacecam", "livefacecamVideo", new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO });
						}
					}
				}
				// The event carries 1 for granted and 0 otherwise, sent on the UI thread.
				if (!permissionPending)
				{
					//No permission request is pending, so report the result now.
					AppContext.getActivity().runOnUiThread(new Runnable() { @Override public final void run() { AppContext.send(BridgeEvent.FACECAM_PERMISSIONS_RESULT, permissionsGranted ? 1 : 0); } });
				}
			}
		}).start();
	}

	/**
	 * Does nothing unless permissions are granted and no preview is running. Mode becomes RECORD
	 * only if configured, not skipped and fully supported; otherwise CAMERA unless configured NONE
	 * or camera support is missing; otherwise NONE. For example, configured RECORD on a device
	 * without streaming support falls back to CAMERA.
	 */
	final void startSession()
	{
		if ( !previewing )
		{
			if ( permissionsGranted )
			{
				activity = AppContext.getActivity();
				mode = FaceCamState.NONE;
				if ( !skipCamera && configuredMode == FaceCamState.RECORD && isLiveFaceCamSupported() )
				{
					mode = FaceCamState.RECORD;
				}
				else if ( configuredMode != FaceCamState.NONE && hasCameraSupport() )
				{
					mode = FaceCamState.CAMERA;
				}
				if ( !skipCamera )
				{
					int textureId = GalveraNativeBridge.callStaticIntMethod(false, "faceCamGetTextureId");
					// A texture id of 0 or below means no camera is opened, previewing stays false
					// and no session starts.
					if ( textureId > 0 )
					{
						cameraInfo = new Camera.CameraInfo();
						camera = CameraHelper.openCamera(cameraInfo);
						// A null camera also leaves previewing false and no session started.
						if ( camera != null )
						{
							try
							{
								Camera.Parameters parameters = camera.getParameters();
								Camera.Size size = CameraHelper.getSize(camera, true);
								pictureSize = CameraHelper.getSize(camera, false);
								parameters.setPreviewSize(size.width, size.height);
								camera.setParameters(parameters);

								if ( activity != null )
								{
									// cameraOrientation is only refreshed when an activity exists;
									// otherwise it keeps its earlier value.
									setDisplayOrientation(activity, cameraInfo, camera);
								}

								// The SurfaceTexture is reused across sessions until stopCamera
								// releases it.
								if ( surfaceTexture == null )
								{
									surfaceTexture = new SurfaceTexture(textureId);
									surfaceTexture.setOnFrameAvailableListener(FaceCam.this);
								}
							}
							catch (Exception e)
							{
								DeviceLog.log("Galvera Live FaceCam failed to create surface: " + e.getLocalizedMessage());
								// No session starts, so the camera is given back now.
								camera.release();
								camera = null;
							}
						}
						// Both the camera and the texture must exist; if binding the texture
						// fails, the camera is released and no session starts.
						if ( camera != null && surfaceTexture != null )
						{
							try
							{
								camera.setPreviewTexture(surfaceTexture);
								camera.startPreview();
								previewing = true;
							}
							catch (IOException e)
							{
								e.printStackTrace();
								camera.release();
								camera = null;
							}
						}
					}
				}
				else
				{
					// Without a camera the session is still marked as running, so the native start
					// and event below still fire.
					previewing = true;
				}
				if ( previewing )
				{
					// Native code is told first, then the started event is posted to the UI
					// thread.
					GalveraNativeBridge.callStaticVoidMethod(false, true, "faceCamStartSession");
					AppContext.getActivity().runOnUiThread(new Runnable() { @Override public final void run() { AppContext.send(BridgeEvent.FACECAM_SESSION_STARTED); } });
				}
			}
		}
	}

	/**
	 * stop, reset and release each sit in their own try, so a failure in one still lets the later
	 * steps run; recorder and outputPath are cleared in every case.
	 */
	final void stopRecorder()
	{
		if ( recorder != null )
		{
			try
			{
				recorder.stop();
			}
			catch (Exception e)
			{
				//Remove the output file when stopping fails
				File brokenVideo = new File(outputPath);
				if (brokenVideo.exists())
				{
					brokenVideo.delete();
				}
				DeviceLog.log("Live FaceCam stop failed : " + e.getLocalizedMessage());
			}
			try
			{
				recorder.reset();
			}
			catch (Exception e)
			{
				DeviceLog.log("Live FaceCam reset failed : " + e.getLocalizedMessage());
			}
			try
			{
				recorder.release();
			}
			catch (Exception e)
			{
				DeviceLog.log("Release failed : " + e.getLocalizedMessage());
			}
			recorder = null;
			outputPath = null;
		}
	}

	/**
	 * Stops the preview and detaches the texture before releasing the camera. The SurfaceTexture
	 * is released even when no camera was open, so the next startSession builds a new one; the
	 * native stop and stopped event are sent on every call.
	 */
	final void stopCamera()
	{
		if ( camera != null )
		{
			camera.stopPreview();
			try
			{
				camera.setPreviewTexture(null);
			}
			catch (IOException e) {}
			if ( camera != null )
			{
				camera.release();
				camera = null;
			}
		}
		if ( surfaceTexture != null )
		{
			surfaceTexture.release();
		}
		surfaceTexture = null;
		GalveraNativeBridge.callStaticVoidMethod(false, true, "faceCamStopSession");
		AppContext.getActivity().runOnUiThread(new Runnable() { @Override public final void run() { AppContext.send(BridgeEvent.FACECAM_SESSION_STOPPED); } });
	}

	/**
	 * Turns the display rotation into degrees and combines it with the camera orientation. Front
	 * example: orientation 270, display 0 gives 270, so cameraOrientation is 270 and the camera
	 * gets (360 - 270) % 360 = 90. Back example: orientation 90, display 270 gives (90 - 270 +
	 * 360) % 360 = 180. A RuntimeException skips the remaining steps without notice.
	 */
	private void setDisplayOrientation(Activity activity, Camera.CameraInfo cameraInfo,Camera camera)
	{
		if ( activity != null )
		{
			try
			{
				int rotation;
				switch ( activity.getWindowManager().getDefaultDisplay().getRotation() )
				{
					case Surface.ROTATION_0:
						rotation = 0;
					break;
					case Surface.ROTATION_90:
						rotation = 90;
					break;
					case Surface.ROTATION_180:
						rotation = 180;
					break;
					case Surface.ROTATION_270:
						rotation = 270;
					break;
					default:
						rotation = 0;
					break;
				}
				//Front camera needs to be mirrored
				if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT )
				{
					//For mirror image
					displayRotation = (rotation + cameraInfo.orientation) % 360;
					cameraOrientation = displayRotation;
					// The angle given to the camera is negated modulo 360 for the front camera,
					// while cameraOrientation keeps the value from before negation.
					displayRotation = (360 - displayRotation) % 360;
				}
				else
				{
					//For back camera
					displayRotation = (cameraInfo.orientation - rotation + 360) % 360;
					cameraOrientation = displayRotation;
				}
				camera.setDisplayOrientation(displayRotation);
			}
			catch (RuntimeException e)
			{
			}
		}
	}

	/**
	 * Calls from native code are posted to the UI thread and run after this returns; other calls
	 * run startSession on the caller's thread.
	 */
	public final void startPreview(boolean fromNative)
	{
		if ( fromNative )
		{
			AppContext.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public final void run()
				{
					startSession();
				}
			});

		}
		else
		{
			startSession();
		}
	}

	public final void stopRecording(boolean fromNative)
	{
		if ( recording )
		{
			// Cleared at once, before any posted stopRecorder runs, so a second call does nothing
			// and getAudioLevel stops sampling.
			recording = false;
			if ( fromNative )
			{
				AppContext.getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public final void run()
					{
						stopRecorder();
					}
				});
			}
			else
			{
				stopRecorder();
			}
		}
	}

	/**
	 * previewing is cleared first so repeated stops are ignored. Only a user request clears
	 * sessionLive and drops the activity. The recorder is stopped before the camera; when called
	 * from native code both steps are posted to the UI thread in that order.
	 */
	public final void stopPreview(boolean requestedByUser, boolean fromNative)
	{
		if ( previewing )
		{
			previewing = false;
			if ( requestedByUser )
			{
				sessionLive = false;
				activity = null;
			}
			stopRecording( fromNative );
			if ( fromNative )
			{
				AppContext.getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public final void run()
					{
						stopCamera();
					}
				});
			}
			else
			{
				stopCamera();
			}
		}
	}

	public final float getAudioLevel()
	{
		float decibel = -100.0f;
		if ( audioLevelEnabled && recorder != null && recording )
		{
			// Decibels relative to a full scale of 32767: an amplitude of 32767 gives 0 dB and
			// 3277 gives about -20 dB, while 0 gives negative infinity. With sampling off, no
			// recorder or no recording, -100 is returned.
			decibel = (float) (20.0 * Math.log10(recorder.getMaxAmplitude() / 32767.0));
		}
		return decibel;
	}

	@Override
	public final void onPermissionResult(String token, String[] permissions, int[] grantResults)
	{
		// The listener is removed first, so later permission results no longer reach this
		// instance.
		GalveraDevice.PermissionActivity.setListener(null);
		cameraPermission = null;
		audioPermission = null;

		for (int i = 0; i < permissions.length; i++)
		{
			// Matched by substring, so each entry is tested against both permissions; a permission
			// missing from the result stays null and counts as denied.
			if (permissions[i].contains(Manifest.permission.CAMERA))
			{
				cameraPermission = grantResults[i] == PackageManager.PERMISSION_GRANTED;
			}
			if (permissions[i].contains(Manifest.permission.RECORD_AUDIO))
			{
				audioPermission = grantResults[i] == PackageManager.PERMISSION_GRANTED;
			}
		}
		// Both camera and audio must be granted; then requestPermissions runs again to send the
		// final result.
		permissionsGranted = (Boolean.TRUE.equals(cameraPermission) && Boolean.TRUE.equals(audioPermission));
		permissionPending = false;
		requestPermissions();
	}

	@Override
	public final void onFrameAvailable(SurfaceTexture surfaceTexture)
	{
		// Frames arriving after stopCamera cleared the texture are ignored; otherwise native code
		// is sent faceCamTextureReady for each frame.
		if ( this.surfaceTexture != null )
		{
			GalveraNativeBridge.callStaticVoidMethod(false, true, "faceCamTextureReady");
		}
	}
}

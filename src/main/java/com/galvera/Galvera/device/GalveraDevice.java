package com.galvera.Galvera.device;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.galvera.Galvera.communication.AppContext;

/**
 * What the device can do for recording and face-cam, and the runtime permission request.
 */
public final class GalveraDevice
{
	/**
	 * Shows the system's permission prompt and hands the answer to the listener, then closes.
	 */
	public static final class PermissionActivity extends Activity
	{
		/**
		 * One static listener for all requests. The answer goes to whichever listener is set when
		 * the result arrives.
		 */
		private static PermissionResultListener listener;

		public static void setListener(PermissionResultListener resultListener)
		{
			listener = resultListener;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Asks only on the first create. A recreated activity has a saved state and doesn't
			// ask again.
			if (savedInstanceState == null)
			{
				requestPermissions(getIntent().getStringArrayExtra("permissions"), 1);
			}
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
			// Read once, so the null check and the call use the same listener.
			PermissionResultListener current = listener;
			if (current != null)
			{
				current.onPermissionResult(getIntent().getStringExtra("token"), permissions, grantResults);
			}
			// Finishes whether or not a listener is set, so this screen never stays over the game.
			finish();
		}
	}

	public static boolean isDeviceCompatible()
	{
		return Build.VERSION.SDK_INT >= 18;
	}

	/**
	 * Screen recording needs a surface input to the encoder.
	 */
	public static boolean isRecordingSupported()
	{
		return isDeviceCompatible();
	}

	public static boolean isStreamingSupported()
	{
		return isDeviceCompatible();
	}

	/**
	 * The device has a camera, whether or not its permission is granted yet.
	 */
	public static boolean isCameraSupported()
	{
		return hasFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	public static boolean isMicrophoneSupported()
	{
		return hasFeature(PackageManager.FEATURE_MICROPHONE);
	}

	/**
	 * Face cam as FaceCam.isLiveFaceCamSupported checks it, before the permissions are asked.
	 */
	public static boolean isFaceCamSupported()
	{
		return isRecordingSupported() && isStreamingSupported() && isCameraSupported() && isMicrophoneSupported();
	}

	public static boolean isAppInstalled(String packageName)
	{
		try
		{
			AppContext.getContext().getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * A camera that the app may use: present and its permission granted.
	 */
	public static boolean hasCamera()
	{
		return hasFeature(PackageManager.FEATURE_CAMERA_ANY) && isGranted(Manifest.permission.CAMERA);
	}

	public static boolean hasMicrophone()
	{
		return hasFeature(PackageManager.FEATURE_MICROPHONE) && isGranted(Manifest.permission.RECORD_AUDIO);
	}

	/**
	 * Opens PermissionActivity over the game to ask for the permissions; token comes back with
	 * the result. callbackName names the game's handler for the answer.
	 */
	public static void startPermissionRequest(String token, String callbackName, String[] permissions)
	{
		Activity activity = AppContext.getActivity();
		Intent intent = new Intent(activity, PermissionActivity.class);
		// These extra keys must match the ones PermissionActivity reads.
		intent.putExtra("token", token);
		intent.putExtra("permissions", permissions);
		activity.startActivity(intent);
	}

	private static boolean hasFeature(String feature)
	{
		return AppContext.getContext().getPackageManager().hasSystemFeature(feature);
	}

	private static boolean isGranted(String permission)
	{
		Context context = AppContext.getContext();
		// Checks this process's own pid and uid, so it reports what the app itself holds.
		return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
	}
}

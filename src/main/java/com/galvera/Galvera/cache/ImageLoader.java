package com.galvera.Galvera.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import com.galvera.Galvera.device.DeviceLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads images off the main thread. A plain GET: the API's token and client id go only to the
 * API, not to the hosts of images.
 */
public final class ImageLoader
{
	/**
	 * The callback gets the decoded image on the main thread; a URL that fails to load (or a null
	 * one) is only logged.
	 */
	public static void download(final String url, Object unused, final BitmapCallback callback)
	{
		AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>()
		{
			@Override
			protected Bitmap doInBackground(Void... params)
			{
				try
				{
					// A null or malformed url throws MalformedURLException, an IOException, so it
					// is logged below.
					HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
					try
					{
						InputStream in = connection.getInputStream();
						// decodeStream returns null for data that is not an image. Nothing is
						// logged then and the callback does not run.
						return BitmapFactory.decodeStream(in);
					}
					finally
					{
						connection.disconnect();
					}
				}
				catch (IOException e)
				{
					DeviceLog.warn("Could not load image " + url + ": " + e.getMessage());
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap)
			{
				if (bitmap != null)
				{
					callback.onBitmapLoaded(url, bitmap);
				}
			}
		};
		// executeOnExecutor needs API 11; the pool loads the images in parallel.
		if (Build.VERSION.SDK_INT >= 11)
		{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			task.execute();
		}
	}
}

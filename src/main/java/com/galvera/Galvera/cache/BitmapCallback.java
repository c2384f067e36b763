package com.galvera.Galvera.cache;

import android.graphics.Bitmap;

/**
 * Gets an image that ImageLoader downloaded, on the main thread.
 */
public interface BitmapCallback
{
	/**
	 * Called only for a decoded image; a failed load never reaches it.
	 */
	void onBitmapLoaded(String url, Bitmap bitmap);
}

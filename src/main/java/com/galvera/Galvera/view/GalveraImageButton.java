package com.galvera.Galvera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.galvera.Galvera.cache.BitmapCallback;
import com.galvera.Galvera.cache.ImageLoader;

/**
 * An ImageButton whose image is downloaded from a URL.
 */
public class GalveraImageButton extends ImageButton
{
	private String normalStateUrl;

	/**
	 * The (Context, AttributeSet) constructor is the one layout inflation calls.
	 */
	public GalveraImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Shows the image at url once loaded; an image that arrives after a later call is dropped.
	 */
	public void setNormalStateUrl(String url)
	{
		// Stored before the download starts, so the callback compares against the latest request.
		normalStateUrl = url;
		ImageLoader.download(url, null, new BitmapCallback()
		{
			@Override
			public void onBitmapLoaded(String loadedUrl, Bitmap bitmap)
			{
				if (loadedUrl.equals(normalStateUrl))
				{
					setImageBitmap(bitmap);
				}
			}
		});
	}
}

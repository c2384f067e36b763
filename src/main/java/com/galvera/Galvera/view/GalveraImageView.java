package com.galvera.Galvera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView the SDK's layouts name, to show downloaded images.
 */
public class GalveraImageView extends ImageView
{
	/**
	 * Layout inflation calls this (Context, AttributeSet) constructor.
	 */
	public GalveraImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}

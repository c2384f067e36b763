package com.galvera.Galvera.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A view that shows one inflated layout; onViewAttached gets that layout's root.
 */
public class BaseView extends FrameLayout
{
	protected View rootView;

	public BaseView(Context context)
	{
		super(context);
	}

	/**
	 * Inflates a layout for this view and returns its root; onViewAttached adds it.
	 */
	protected View inflate(int layoutId)
	{
		// attachToRoot is false, so the layout's own params are kept and it is not added here.
		// onViewAttached adds it exactly once.
		return LayoutInflater.from(getContext()).inflate(layoutId, this, false);
	}

	public void onViewAttached(View view)
	{
		// rootView is set before addView, so code run while adding can already use it.
		rootView = view;
		addView(view);
	}

	protected String getString(int resId)
	{
		return getContext().getString(resId);
	}
}

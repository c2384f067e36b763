/*
 * Hands out view ids: the platform's generator on API 17 and later, else a process-wide atomic
 * counter starting at 1.
 */
package com.galvera.Galvera.view;

import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids for views made in code.
 */
public final class ViewIdGenerator
{
	private static final AtomicInteger nextId = new AtomicInteger(1);

	public static int generateId()
	{
		if (Build.VERSION.SDK_INT >= 17)
		{
			return View.generateViewId();
		}
		return nextId.getAndIncrement();
	}
}

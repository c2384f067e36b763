/*
 * Base for models that tell ResultListeners which fields changed; each notification passes the
 * same field names to every listener, in the order they were added.
 */
package com.galvera.Galvera.model;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A model that tells its listeners when its fields change.
 */
public class BaseModel
{
	/**
	 * Copy-on-write lets a listener add or remove listeners during a notification without breaking
	 * the loop.
	 */
	private final CopyOnWriteArrayList<ResultListener> listeners = new CopyOnWriteArrayList<ResultListener>();

	public void addListener(ResultListener listener)
	{
		// Duplicates are kept, so a listener added twice is told twice.
		listeners.add(listener);
	}

	public void removeListener(ResultListener listener)
	{
		listeners.remove(listener);
	}

	protected void notifyListeners(String[] fields)
	{
		for (ResultListener listener : listeners)
		{
			listener.onVideoFieldsChanged(this, fields);
		}
	}
}

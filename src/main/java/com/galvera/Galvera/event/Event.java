package com.galvera.Galvera.event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An analytics event: a set of named properties, sent as a JSON object.
 */
public final class Event
{
	private final JSONObject properties = new JSONObject();

	public void setProperty(String key, Object value)
	{
		try
		{
			// Null is stored as JSONObject.NULL, so the key stays present.
			properties.put(key, value == null ? JSONObject.NULL : value);
		}
		catch (JSONException e)
		{
		}
	}

	public JSONObject toJson()
	{
		// Returns the live object, not a copy.
		return properties;
	}
}

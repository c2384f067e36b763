package com.galvera.Galvera;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils
{
	/**
	 * A new object with the keys of all the given objects; a later object's key wins. Null
	 * objects are skipped.
	 */
	public static JSONObject merge(JSONObject... objects)
	{
		// The inputs are not changed, and no arguments give {}. Nested values are shared, not
		// copied.
		JSONObject merged = new JSONObject();
		for (JSONObject object : objects)
		{
			if (object == null)
			{
				continue;
			}
			Iterator<String> keys = object.keys();
			while (keys.hasNext())
			{
				String key = keys.next();
				try
				{
					// The key came from keys(), so get finds it; a JSON null is carried over as
					// JSONObject.NULL.
					merged.put(key, object.get(key));
				}
				catch (JSONException e)
				{
				}
			}
		}
		return merged;
	}
}

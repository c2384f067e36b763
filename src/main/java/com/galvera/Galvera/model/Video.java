package com.galvera.Galvera.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video on the site, as its JSON describes it.
 */
public class Video
{
	private final JSONObject json;

	public Video(JSONObject json) throws JSONException
	{
		this.json = json;
	}

	public JSONObject toJson()
	{
		return json;
	}
}

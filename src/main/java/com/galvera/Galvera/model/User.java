package com.galvera.Galvera.model;

import org.json.JSONObject;

/**
 * A site user, from the profile the API returns.
 */
public final class User
{
	public String username;
	private final JSONObject json;

	public User(JSONObject json)
	{
		this.json = json;
		this.username = json.optString("username", null);
	}

	public JSONObject toJson()
	{
		return json;
	}
}

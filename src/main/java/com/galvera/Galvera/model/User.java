package com.galvera.Galvera.model;

import org.json.JSONObject;

/**
 * A site user, from the profile the API returns or a video's "user": {"id", "username", "avatar_url"}.
 */
public final class User
{
	public String username;
	public String avatarUrl;
	/**
	 * toJson gives back this JSON, so later changes to username or avatarUrl are not in it.
	 */
	private final JSONObject json;

	public User(JSONObject json)
	{
		this.json = json;
		this.username = json.optString("username", null);
		this.avatarUrl = json.optString("avatar_url", null);
	}

	public JSONObject toJson()
	{
		return json;
	}
}

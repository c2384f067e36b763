package com.galvera.Galvera.model;

import org.json.JSONObject;

/**
 * The game a video shows, from the video's "app" JSON: {"package_name", "icon": {"url"}}.
 */
public final class AppInfo
{
	public static final class Icon
	{
		public String url;
	}

	public String packageName;
	public final Icon icon = new Icon();

	public AppInfo(JSONObject json)
	{
		// The null fallback keeps a missing key as null, not "".
		packageName = json.optString("package_name", null);
		JSONObject iconJson = json.optJSONObject("icon");
		icon.url = iconJson == null ? null : iconJson.optString("url", null);
	}
}

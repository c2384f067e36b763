package com.galvera.Galvera.model;

import com.galvera.Galvera.config.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The site theme the game picked, as JSON in the setting kGalveraThemeKey; null when unset.
 */
public final class ThemeUtils
{
	public static JSONObject getTheme() throws JSONException
	{
		String theme = AppConfig.get("kGalveraThemeKey");
		// Malformed JSON throws to the caller. Each call parses a new object.
		return theme == null ? null : new JSONObject(theme);
	}

	public static JSONObject toJson(JSONObject theme)
	{
		// Returns the same object, unchanged.
		return theme;
	}
}

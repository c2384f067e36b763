package com.galvera.Galvera.model;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video on the site, as its JSON describes it. Keys: id (required), comments_count, likes_count,
 * user_liked, app {package_name, icon {url}}, user {id, username, avatar_url}, description,
 * base_url, url (the commentary audio), facecam_origin, and thumbs, video_paths (the video itself) and
 * facecam_paths (its face-cam clip), each {low, medium, high}, paths below base_url.
 */
public class Video extends BaseModel
{
	public enum QualityType
	{
		LOW,
		MEDIUM,
		HIGH
	}

	private final JSONObject json;
	public long id;
	public int commentsCount;
	public int likesCount;
	public boolean liked;
	public AppInfo appInfo;
	public User user;
	public long userId;
	public String description;
	public String baseUrl;
	public String url;
	public String origin;
	public Map<QualityType, String> thumbs;
	public Map<QualityType, String> videoPaths;
	public Map<QualityType, String> faceCamPaths;

	public Video(JSONObject json) throws JSONException
	{
		this.json = json;
		// getLong throws when id is missing, so no Video is built without one. The other keys
		// default to 0, false or null.
		id = json.getLong("id");
		commentsCount = json.optInt("comments_count");
		likesCount = json.optInt("likes_count");
		liked = json.optBoolean("user_liked");
		JSONObject app = json.optJSONObject("app");
		appInfo = app == null ? null : new AppInfo(app);
		JSONObject uploader = json.optJSONObject("user");
		user = uploader == null ? null : new User(uploader);
		// 0 when there is no user.
		userId = uploader == null ? 0 : uploader.optLong("id");
		description = json.optString("description", null);
		// Unlike the other strings, a missing base_url gives "" rather than null.
		baseUrl = json.optString("base_url", "");
		url = json.optString("url", null);
		origin = json.optString("facecam_origin", null);
		thumbs = paths(json.optJSONObject("thumbs"));
		videoPaths = paths(json.optJSONObject("video_paths"));
		faceCamPaths = paths(json.optJSONObject("facecam_paths"));
	}

	private static Map<QualityType, String> paths(JSONObject json)
	{
		Map<QualityType, String> paths = new EnumMap<QualityType, String>(QualityType.class);
		for (QualityType quality : QualityType.values())
		{
			// Keys are "low", "medium" and "high". Missing ones are left out, so a map can be
			// empty but is never null.
			String path = json == null ? null : json.optString(quality.name().toLowerCase(Locale.US), null);
			if (path != null)
			{
				paths.put(quality, path);
			}
		}
		return paths;
	}

	public boolean hasFaceCam()
	{
		// True when facecam_paths held at least one quality.
		return !faceCamPaths.isEmpty();
	}

	public void setLiked(boolean liked)
	{
		this.liked = liked;
		// Listeners get the JSON name. The stored JSON is not changed, so toJson still shows the
		// old value.
		notifyListeners(new String[]{"user_liked"});
	}

	public void setLikesCount(int likesCount)
	{
		this.likesCount = likesCount;
		// As with setLiked, only the field changes, not the stored JSON.
		notifyListeners(new String[]{"likes_count"});
	}

	public JSONObject toJson()
	{
		return json;
	}
}

package com.galvera.Galvera.communication.upload;

import com.galvera.Galvera.model.Video;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The upload state of one recording session: its status, its items and the video the site made
 * of it.
 */
public final class SessionUpload
{
	public UploadStatus status = UploadStatus.NONE;
	public Video video;
	public ArrayList<UploadItem> items = new ArrayList<UploadItem>();
	private final ArrayList<UploadListener> listeners = new ArrayList<UploadListener>();

	public void addListener(UploadListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Only status and video are read back. Items and listeners are not in the JSON, so a restored
	 * upload has none. An unknown status name makes valueOf throw IllegalArgumentException.
	 */
	public void restore(JSONObject json) throws JSONException
	{
		status = UploadStatus.valueOf(json.getString("status"));
		video = json.has("video") ? new Video(json.getJSONObject("video")) : null;
	}

	public JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("status", status.name());
		if (video != null)
		{
			json.put("video", video.toJson());
		}
		return json;
	}

	public long getBytesCompleted()
	{
		long total = 0;
		for (UploadItem item : items)
		{
			total += item.bytesCompleted;
		}
		return total;
	}

	public long getBytesTotal()
	{
		long total = 0;
		for (UploadItem item : items)
		{
			total += item.bytesTotal;
		}
		return total;
	}

	/**
	 * From 0 to 1; 0 while no bytes are known.
	 */
	public double getProgress()
	{
		long total = getBytesTotal();
		// Example: 300 of 1200 bytes gives 0.25. With no items, or all totals 0, the result is 0
		// rather than NaN.
		return total > 0 ? (double) getBytesCompleted() / total : 0.0;
	}

	/**
	 * A running upload turns CANCELLED.
	 */
	public void cancel()
	{
		// NONE, COMPLETED, FAILED and CANCELLED stay as they are, and no listener is told.
		if (status == UploadStatus.UPLOADING)
		{
			status = UploadStatus.CANCELLED;
		}
	}
}

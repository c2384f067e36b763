package com.galvera.Galvera.communication;

import com.galvera.Galvera.event.Event;
import com.galvera.Galvera.view.videoplayer.CommunicationTarget;

import org.json.JSONObject;

/**
 * Sends a player's analytics events through SessionInfo: {"eventType": name, "data": data} is
 * posted to the app API at the category, "event/player" unless given.
 */
public final class EventBridge
{
	public static void sendEvent(CommunicationTarget target, String name)
	{
		sendEvent(target, name, null);
	}

	public static void sendEvent(CommunicationTarget target, String name, JSONObject data)
	{
		sendEvent(target, name, data, "event/player");
	}

	public static void sendEvent(CommunicationTarget target, String name, JSONObject data, String category)
	{
		Event event = new Event();
		event.setProperty("eventType", name);
		// Null data is set as is.
		event.setProperty("data", data);
		SessionInfo.sendEvent(category, event);
	}
}

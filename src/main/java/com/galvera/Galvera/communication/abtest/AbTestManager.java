/*
 * Keeps the per-identity A/B test assignments fetched from the server and reports selections and
 * conversions back to it. setIdentity stores the identity and starts loadTests. Its
 * TestsLoadCallback fills the shared selections and winners maps, then notifies every registered
 * listener. getVariant caches one choice per test. chooseVariant returns the server's selection or
 * "control", and for tests with no winner it posts the selection and sends an abtest event. Failed
 * posts are resent by the callback classes, which call back into postSelection and postConversion.
 * All state is static and package-visible, so the callbacks and retry tasks update it directly.
 */
package com.galvera.Galvera.communication.abtest;

import com.galvera.Galvera.communication.SessionInfo;
import com.galvera.Galvera.communication.http.ApiClient;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.config.AppConfig;
import com.galvera.Galvera.device.DeviceInfo;
import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.event.Event;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle A/B Testing.
 * 
 */
public final class AbTestManager
{
	/**
	 * Set by setIdentity and used in every request body, query and event built here.
	 */
	private static String identity;
	/**
	 * Maps a test id to its selected variant name; TestsLoadCallback.onSuccess fills it.
	 */
	static HashMap selections = new HashMap();
	/**
	 * Maps a test id to a Boolean that is true when the server named a winner for that test.
	 */
	static HashMap winners = new HashMap();
	/**
	 * Holds the result of getVariant for each test. An entry stays once added, so a later load
	 * does not change what getVariant returns for that test.
	 */
	private static HashMap cache = new HashMap();

	static ArrayList<AbTestListener> listeners = new ArrayList<AbTestListener>();

	/**
	 * Stops loadTests from starting overlapping requests. TestsLoadCallback clears it on success
	 * or before a retry.
	 */
	static boolean loading = false;
	/**
	 * Counts failed loads; TestsLoadCallback reads and increments it.
	 */
	static int retryCount = 0;

    /**
     * Returns a variant for the named test. Case-sensitive.
     *
     * @param  test  the name of the test to get variant from
     * @return       the name of variant
     */
    public static String getVariant(final String test)
    {
		String variant = null;
		// Only the first call for a test reaches chooseVariant, so through this method a selection
		// is posted at most once per test.
		if (!cache.containsKey(test))
		{
			variant = chooseVariant(test);
			cache.put(test, variant);
		}
		
		variant = (String) cache.get(test);
		
		return variant;
	}

    public static void addListener(AbTestListener listener)
    {
		listeners.add(listener);
    }
	
	public static boolean isLoading()
	{
		return loading;
	}
	
	public static String chooseVariant(final String test)
	{
		// Falls back to "control" when the test is unknown, for example before loading finishes,
		// and nothing is posted then.
		String variant = "control";
		if (selections.containsKey(test))
		{
			variant = (String) selections.get(test);
			// Do not record selections to winner tests
			if(!isWinner(test))
			{
				postSelection(test, variant);
				
				Event event = new Event();
				event.setProperty("eventType", "selection");
				event.setProperty("identity", identity);
				event.setProperty("testId", test);
				event.setProperty("alternative", variant);
				SessionInfo.sendEvent("event/abtest", event);
			}
		}
		
		return variant;
	}
	
	public static HashMap getSelections()
	{
		return selections;
	}
	
	public static void removeListener(AbTestListener listener)
	{
		listeners.remove(listener);
	}
	
	static void postSelection(final String testId, final String selected)
	{
		// For test "t1" this gives the app API URL plus "abtest/tests/t1/selections"; the test id
		// is inserted without encoding.
		String url = AppConfig.get("kGalveraAppAPIURLKey") + String.format("abtest/tests/%s/selections", testId);
		JSONObject selection = new JSONObject();
		try
		{
			selection.put("identity", identity);
			selection.put("selection", selected);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		// On failure, SelectionCallback schedules a SelectionRetryTask, which calls this method
		// again with the same values.
		ApiClient.sendJson(HttpMethod.POST, url, selection, new SelectionCallback(testId, selected));
	}
	
	public static void recordConversion(final String test)
	{
		// Conversions are recorded only for tests the server assigned, and then only when no
		// winner is set.
		if (selections.containsKey(test))
		{
			// Do not record conversions to winner tests
			if (!isWinner(test))
			{
				postConversion(test);
				
				Event event = new Event();
				event.setProperty("eventType", "conversion");
				event.setProperty("identity", identity);
				event.setProperty("testId", test);
				SessionInfo.sendEvent("event/abtest", event);
			}
		}
	}
	
	public static void setIdentity(final String identity)
	{
		AbTestManager.identity = identity;
		// Each call starts a load unless one is already running.
		loadTests();
	}
	
	static void postConversion(String testId)
	{
		String url = AppConfig.get("kGalveraAppAPIURLKey") + String.format("abtest/tests/%s/conversions", testId);
		JSONObject conversion = new JSONObject();
		try
		{
			conversion.put("identity", identity);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		ApiClient.sendJson(HttpMethod.POST, url, conversion, new ConversionCallback(testId));
	}
	
	private static String buildTestsUrl()
	{
		String url = AppConfig.get("kGalveraAppAPIURLKey") + "abtest/tests";
		JSONObject settings = DeviceInfo.getInfo();
		// These values become query parameters. A missing or invalid field ends the try at that
		// key, and the URL is built from whatever was added before it.
		HashMap params = new HashMap();

		try
		{
			params.put("identity", identity);
			params.put("build", settings.getString("build"));
			params.put("platform", settings.getString("platform"));
			params.put("platformVersion", settings.getString("platformVersion"));
			params.put("deviceType", settings.getString("deviceType"));
			// Booleans are sent as the strings "true" and "false".
			params.put("tablet", settings.getBoolean("tablet") ? "true" : "false");
			params.put("sandbox", settings.getBoolean("sandbox") ? "true" : "false");
		}
		catch (JSONException e)
		{
			DeviceLog.error("ERROR: settings object contains invalid data");
		}
		
		url = ApiClient.appendParams(url, params);
		return url;
	}
	
	private static boolean isWinner(String test)
	{
		// A test absent from winners counts as a winner, so nothing is recorded for it.
		boolean result = true;
		if (winners.containsKey(test))
		{
			result = (Boolean) winners.get(test);
		}

		return result;
	}

	static void loadTests()
	{
		if(!loading)
		{
			loading = true;
			Event event = new Event();
			event.setProperty("eventType", "loadTests");
			event.setProperty("identity", identity);
			SessionInfo.sendEvent("event/abtest", event);
			// The request has no body. TestsLoadCallback is a ResultCallback, so RequestTask
			// parses the response as a JSONArray.
			ApiClient.send(HttpMethod.GET, buildTestsUrl(), null, new TestsLoadCallback());
		}
	}
}

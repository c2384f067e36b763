/*
 * Runs one HTTP request off the main thread and hands the outcome to its handler. The handler's
 * marker interface picks the result form: raw HttpResponse, String, JSONObject, JSONArray or
 * InputStream. doInBackground fetches and converts the result and records any failure in error.
 * onPostExecute then calls onError or onSuccess once.
 */
package com.galvera.Galvera.communication.http;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.galvera.Galvera.device.DeviceLog;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RequestTask extends AsyncTask
{
	private Exception error;
	private HttpResponse response = null;
	/**
	 * A response body stream can be read only once, so later readBody calls return null instead of
	 * reading again.
	 */
	private boolean bodyRead = false;
	private ApiResponseHandler listener;
	
	public RequestTask(ApiResponseHandler responseListener) {
		this.listener = responseListener;
	}
	
	private Object executeRequest(HttpUriRequest... params)
	{
		Object result = null;
		
		// Creates a new client for each request, so nothing is shared between tasks.
		HttpClient client = new DefaultHttpClient();
		
		try
		{
			this.response = client.execute(params[0]);
			int status = this.response.getStatusLine().getStatusCode();

			// Raw-response handlers get the response even when the status is an error.
			if (this.isResultType(HttpResponse.class))
			{
				return this.response;
			}

			// Status 404, for example, fails here as "Unexpected response status: 404", and the
			// finally block may then swap in the server's message.
			if (status < 200 || status >= 300)
			{
				// We have an error response from the server.
				// Parse and try to extract the provided error message.
				throw new ClientProtocolException("Unexpected response status: " + status);
			}
			
			if (this.isResultType(String.class))
			{
				result = readBody(this.response);
			}
			else if (this.isResultType(JSONObject.class))
			{
				result = parseJson(this.response);
			}
			else if (this.isResultType(JSONArray.class))
			{
				String body = readBody(this.response);
				if (body != null)
				{
					result = new JSONArray(body);
				}
			}
			else if (this.isResultType(InputStream.class))
			{
				result = this.response.getEntity().getContent();
			}
		}
		catch (ClientProtocolException e)
		{
			this.error = e;
		}
		catch (JSONException e)
		{
			DeviceLog.error("Could not parse response JSON");
			this.error = e;
		}
		catch (IOException e)
		{
			DeviceLog.warn("Received IO Exception: " + e.getMessage());
			this.error = e;
		}
		finally {
			// Try to extract provided error message if exists
			if (this.error != null && this.response != null) {
				try
				{
					// Works only while the body is unread. After a non-2xx status it reads
					// {"error": "..."} into the exception message. After a JSON parse failure,
					// readBody returns null and the first error stays.
					JSONObject jsonError = parseJson(this.response);
					if (jsonError != null && jsonError.has("error"))
					{
						this.error = new Exception(jsonError.getString("error"));
					}
				}
				catch (JSONException e)
				{
				}
				catch (IOException e)
				{
				}
			}
		}
		
		return result;
	}

	private JSONObject parseJson(HttpResponse response) throws IOException, JSONException {
		String body = readBody(response);
		if (body == null)
		{
			return null;
		} else {
			return new JSONObject(body);
		}
	}
	
	private boolean isResultType(Class<?> type)
	{
		// Matching is by handler interface, so a handler that implements several markers gets the
		// first form executeRequest checks.
		if (type == String.class)
			return this.listener instanceof EmptyResponseHandler;
		if (type == JSONObject.class)
			return this.listener instanceof JsonResponseHandler;
		if (type == JSONArray.class)
			return this.listener instanceof ResultCallback;
		if (type == InputStream.class)
			return this.listener instanceof RequestCallback;
		if (type == Bitmap.class) {
			return this.listener instanceof BitmapListener;
		}
		if (type == HttpResponse.class) {
			return this.listener instanceof HttpResponseListener;
		}
		return false;
	}
	
	private String readBody(HttpResponse response)
	{
		if (this.bodyRead)
			return null;
		
		this.bodyRead = true;

		return ApiClient.readResponse(response);
	}

	@Override
	protected final Object doInBackground(Object... params) {
		return this.executeRequest((HttpUriRequest[])params);
	}
	
	@Override
	protected final void onCancelled(Object result) {
		// A cancelled task reports failure here instead of reaching onPostExecute.
		this.listener.onError(new Exception("Request was cancelled"));
	}

	@Override
	protected final void onPostExecute(Object object) {

		// Runs on the main thread. InputStream and HttpResponse results are concrete subclasses,
		// so they are matched with instanceof. Other results must have exactly the expected class,
		// and a null result fails as a format mismatch.
		if (this.error != null)
		{
			this.listener.onError(this.error);
		}
		else if (object != null &&
				((object instanceof HttpResponse && isResultType(HttpResponse.class)) ||
				(object instanceof InputStream && isResultType(InputStream.class)) ||
				isResultType(object.getClass())))
		{
			this.listener.onSuccess(object);
		}
		else
		{
			this.listener.onError(new Exception("Listener doesn't match result format"));
		}
	}
}

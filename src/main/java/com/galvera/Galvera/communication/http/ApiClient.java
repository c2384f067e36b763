/*
 * Builds and sends the app's HTTP requests. The URL helpers add a client id for logged-out use,
 * join relative paths onto the API base, and append encoded query pairs. send creates the request
 * for the method, attaches a body where the method takes one, and passes it to enqueue, which
 * wraps it in a RequestExecutor for the AppConfig handler. readResponse turns a response body into
 * text for RequestTask.
 */
package com.galvera.Galvera.communication.http;

import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.config.AppConfig;
import com.galvera.Galvera.config.OAuthClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public final class ApiClient
{
	public static String resolveUrl(String preparedUrl)
	{
		// client_id is added only while logged out; logged-in requests carry a bearer token, which
		// RequestExecutor sets instead.
		if (!AccountManager.isLoggedIn() && OAuthClient.clientId != null)
		{
			preparedUrl = ApiClient.appendQuery(preparedUrl, "client_id", OAuthClient.clientId);
		}

		if (preparedUrl.indexOf("http") != 0)
		{
			preparedUrl = ApiClient.joinUrl(AppConfig.get("kGalveraAPIURLKey"), preparedUrl);
		}

		return preparedUrl;
	}

	public static String joinUrl(String baseUrl, String path)
	{
		if (path.indexOf("/") == 0)
		{
			path = path.substring(1);
		}

		if (!baseUrl.endsWith("/"))
		{
			baseUrl = baseUrl + "/";
		}

		return baseUrl + path;
	}

	public static String appendQuery(String url, String key, String value)
	{
		String pair = null;
		int queryIndex = url.indexOf('?');
		int fragmentIndex = url.indexOf('#');
		char separator = queryIndex == -1 ? '?' : '&';

		if (value != null)
		{
			pair = ApiClient.encode(value);
		}

		// A null value still adds the key, as "key=". For example, appendQuery("a/b#top", "q", "x
		// y") gives "a/b?q=x+y#top", with the pair inserted before the fragment.
		pair = ApiClient.encode(key) + '=' + (pair != null ? pair : "");
		pair = separator + pair;

		if (fragmentIndex == -1)
		{
			url += pair;
		}
		else
		{
			String beforeFragment = url.substring(0, fragmentIndex);
			String afterFragment = url.substring(fragmentIndex);

			url = beforeFragment + pair + afterFragment;
		}

		return url;
	}

	public static String appendParams(String url, HashMap<String, String> params)
	{
		// Keys come in HashMap order, so the order of parameters in the URL is not fixed.
		for (String key : params.keySet())
		{
			String value = params.get(key);
			url = ApiClient.appendQuery(url, key, value);
		}

		return url;
	}

	public static String readResponse(HttpResponse response)
	{
		String body = null;

		// Returns "" when there is no response, entity or stream, and null when reading fails.
		if ((response != null) && (response.getEntity() != null))
		{
			InputStream inputStream;
			BufferedReader reader = null;

			try
			{
				inputStream = response.getEntity().getContent();
				if (inputStream == null)
				{
					return "";
				}

				StringBuilder text = new StringBuilder();

				reader = new BufferedReader(
						new InputStreamReader(inputStream, "UTF-8"));

				String line = reader.readLine();

				while (line != null)
				{
					text.append(line);
					// Every line, including the last, ends with '\n', because readLine strips the
					// original line endings.
					text.append('\n');

					line = reader.readLine();
				}

				body = text.toString();

			} catch (IllegalStateException ise)
			{
			} catch (IOException ioe)
			{
			} finally
			{
				if (reader != null)
				{
					try
					{
						reader.close();

					} catch (IOException ioe)
					{
					}
				}
			}
		}
		else
		{
			return "";
		}

		return body;
	}

	public static HttpUriRequest createRequest(HttpMethod method, String preparedUrl)
	{
		HttpUriRequest request = null;

		preparedUrl = ApiClient.resolveUrl(preparedUrl);

		switch (method) {
		case GET:
			request = new HttpGet(preparedUrl);
			break;
		case POST:
			request = new HttpPost(preparedUrl);
			break;
		case PUT:
			request = new HttpPut(preparedUrl);
			break;
		case DELETE:
			request = new HttpDelete(preparedUrl);
			break;
		default:
			break;
		}
		
		return request;
	}
	
	public static void send(HttpMethod method, String preparedUrl, HttpEntity entity, ApiResponseHandler handler)
	{
		HttpUriRequest request = ApiClient.createRequest(method, preparedUrl);

		if (request != null)
		{
			// Only POST and PUT requests take a body; for GET and DELETE the entity is dropped.
			if (request instanceof HttpEntityEnclosingRequest)
			{
				if (entity != null)
				{
					((HttpEntityEnclosingRequest)request).setEntity(entity);
				}
			}

			ApiClient.enqueue(request, handler);
		}
		else
		{
			// Reports the failure to the handler at once, on the calling thread.
			handler.onError(new Exception("Could not create http request"));
		}
	}
	
	public static void sendJson(HttpMethod method, String preparedUrl, JSONObject json, ApiResponseHandler handler)
	{
		try
		{
			// The body is the JSON text encoded as UTF-8, with content type application/json.
			StringEntity body = new StringEntity(json.toString(), "UTF-8");
			body.setContentType("application/json");
			
			ApiClient.send(method, preparedUrl, body, handler);
		} catch (UnsupportedEncodingException e)
		{
			handler.onError(e);
		}
	}
	
	public static void enqueue(HttpUriRequest request, ApiResponseHandler handler)
	{
		// When it runs, the executor adds auth and progress tracking, then starts a RequestTask.
		AppConfig.getHandler().post(new RequestExecutor(handler, request));
	}
	
	private static String encode(String data)
	{
		try {
			return URLEncoder.encode(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this rethrow only turns a checked exception into an
			// unchecked one.
			throw new IllegalArgumentException(e);
		}
	}
}

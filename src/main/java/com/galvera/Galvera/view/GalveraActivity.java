/*
 * onCreate either relays to a forwarded intent or builds the start URL from the action, then
 * stacks the splash over a WebView and calls load, which arms a timeout and sends the first
 * request. The Client callbacks settle that load: an error or the timeout sets failed and shows a
 * FAILED or TIMEOUT splash, a finished page hides the splash, and a URL starting with redirectUri
 * goes to onRedirect. Each exit funnels into finishWith, which delivers one result through
 * AppLauncher.deliver and finishes. The static current instance lets close() end the screen from
 * elsewhere.
 */
package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.communication.http.ApiClient;
import com.galvera.Galvera.communication.prefetch.PrefetchManager;
import com.galvera.Galvera.config.AppConfig;
import com.galvera.Galvera.view.splash.SplashScreenListener;
import com.galvera.Galvera.view.splash.SplashScreenState;
import com.galvera.Galvera.view.splash.SplashScreenView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Galvera screen: the site's pages (kGalveraAppAPIURLKey + path) in a WebView, under the
 * splash view while a page loads; the first page gets the account's Bearer token. The login and
 * connect pages end by redirecting to redirect_uri; the screen then closes with result 2 (the
 * login's token JSON in the bundle's "data"), or 1 when the redirect carries an error. Closing it
 * otherwise gives 0. The page opened on HOME is the intent's "path" extra, else the start page.
 */
public final class GalveraActivity extends Activity implements SplashScreenListener
{
	/**
	 * The first page must finish within 30 seconds, or the timeout runnable marks the load failed
	 * and shows the TIMEOUT splash; load rearms it on each try.
	 */
	static final long TIMEOUT_MS = 30000;
	/**
	 * The most recently created instance, used by close(); onDestroy clears it only while it still
	 * points at this one, so destroying an older screen leaves a newer one reachable.
	 */
	private static GalveraActivity current;

	WebView webView;
	SplashScreenView splash;
	private String startUrl;
	private String redirectUri;
	/**
	 * Set by an error or the timeout so that a later onPageFinished leaves the failed splash up;
	 * load resets it for a retry.
	 */
	private boolean failed;
	/**
	 * Makes finishWith deliver only once, though back, a redirect, a forwarded result, close() and
	 * onDestroy can all call it.
	 */
	private boolean resultSent;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable timeout = new Runnable()
	{
		@Override
		public void run()
		{
			failed = true;
			showSplash(SplashScreenState.TIMEOUT);
		}
	};

	/**
	 * Closes the open screen, if any, as canceled.
	 */
	public static void close()
	{
		if (current != null)
		{
			current.finishWith(0, null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		current = this;
		Intent forward = getIntent().getParcelableExtra("forward");
		// With a forward intent the screen only relays: it starts that intent once, not again when
		// recreated with saved state, maps its result in onActivityResult, and builds no WebView.
		if (forward != null)
		{
			if (savedInstanceState == null)
			{
				startActivityForResult(forward, 1);
			}
			return;
		}
		String site = AppConfig.get("kGalveraAppAPIURLKey");
		redirectUri = getIntent().getStringExtra("redirect_uri");
		// The intent must carry an "action" extra naming a ViewAction; Enum.valueOf throws on a
		// null or unknown name.
		switch (ViewAction.valueOf(getIntent().getStringExtra("action")))
		{
			case AUTH:
				// response_type=token asks for the token in the redirect itself, which onRedirect
				// reads from the fragment or the query.
				startUrl = ApiClient.joinUrl(site, "oauth/authorize?response_type=token");
				startUrl = ApiClient.appendQuery(startUrl, "client_id", getIntent().getStringExtra("client_id"));
				startUrl = ApiClient.appendQuery(startUrl, "redirect_uri", redirectUri);
				break;
			case ADD_CONNECTION:
				startUrl = ApiClient.appendQuery(ApiClient.joinUrl(site, "connect/" + getIntent().getStringExtra("service")), "redirect_uri", redirectUri);
				break;
			default:
				String path = getIntent().getStringExtra("path");
				if (path == null)
				{
					path = AppConfig.get("kGalveraDefaultPathKey");
				}
				// With neither a path extra nor a configured default, the site root is loaded.
				startUrl = ApiClient.joinUrl(site, path == null ? "" : path);
				break;
		}
		FrameLayout layout = new FrameLayout(this);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new Client());
		splash = new SplashScreenView(this);
		// The splash's retry comes back to onRetry, which runs load again.
		splash.listener = this;
		layout.addView(webView);
		// Added after the WebView, so the splash is drawn on top of it.
		layout.addView(splash);
		setContentView(layout);
		load();
	}

	private void load()
	{
		failed = false;
		showSplash(SplashScreenState.LOADING);
		// Clearing first keeps a single pending timeout when a retry calls load again.
		handler.removeCallbacks(timeout);
		handler.postDelayed(timeout, TIMEOUT_MS);
		HashMap<String, String> headers = new HashMap<String, String>();
		if (AccountManager.isLoggedIn())
		{
			// The header goes only with this first request; pages the WebView loads afterwards are
			// requested without it.
			headers.put("Authorization", "Bearer " + AccountManager.getAccount().accessToken);
		}
		webView.loadUrl(startUrl, headers);
	}

	private void showSplash(int state)
	{
		splash.setVisibility(View.VISIBLE);
		splash.setState(state);
	}

	@Override
	public void onRetry()
	{
		load();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The forwarded activity's RESULT_OK becomes 2 with its extras; any other result, cancel
		// included, becomes 0.
		finishWith(resultCode == RESULT_OK ? 2 : 0, data == null ? null : data.getExtras());
	}

	@Override
	public void onBackPressed()
	{
		finishWith(0, null);
	}

	@Override
	protected void onDestroy()
	{
		handler.removeCallbacks(timeout);
		// If nothing was delivered yet, destroying the screen still reports 0, so the caller gets
		// a result even when the screen closes another way.
		finishWith(0, null);
		if (current == this)
		{
			current = null;
		}
		super.onDestroy();
	}

	void finishWith(int resultCode, Bundle extras)
	{
		if (!resultSent)
		{
			resultSent = true;
			// Hands the code and extras, with the intent that opened this screen, to
			// AppLauncher.deliver before finishing.
			AppLauncher.deliver(getIntent(), resultCode, extras);
			finish();
		}
	}

	/**
	 * The redirect's parameters come in its fragment or its query. A "path" hands a page back to the
	 * caller (50001).
	 */
	void onRedirect(Uri uri)
	{
		String fragment = uri.getEncodedFragment();
		// A fragment such as access_token=abc&scope=x is reparsed as the query of a dummy URI so
		// getQueryParameter can read it; without a fragment the redirect's own query is used.
		Uri params = fragment != null ? Uri.parse("x://redirect?" + fragment) : uri;
		if (params.getQueryParameter("error") != null)
		{
			finishWith(1, null);
			return;
		}
		Bundle extras = new Bundle();
		if (params.getQueryParameter("path") != null)
		{
			extras.putString("path", params.getQueryParameter("path"));
			finishWith(50001, extras);
			return;
		}
		String token = params.getQueryParameter("access_token");
		if (token != null)
		{
			try
			{
				JSONObject data = new JSONObject();
				data.put("access_token", token);
				// A missing scope is stored as an empty string, so data reads for example
				// {"access_token":"abc","scope":""}.
				data.put("scope", params.getQueryParameter("scope") == null ? "" : params.getQueryParameter("scope"));
				extras.putString("data", data.toString());
			}
			catch (JSONException e)
			{
			}
		}
		// Reached with no error and no path: result 2, with "data" only when an access token was
		// present.
		finishWith(2, extras);
	}

	final class Client extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A URL beginning with redirectUri is taken as the redirect and not loaded; returning
			// true stops the WebView navigating to it.
			if (redirectUri != null && url.startsWith(redirectUri))
			{
				onRedirect(Uri.parse(url));
				return true;
			}
			return false;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			// Lets the prefetch cache answer a request; a null from shouldInterceptRequest makes
			// the WebView fetch the resource itself.
			return PrefetchManager.interceptRequest(url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			handler.removeCallbacks(timeout);
			failed = true;
			showSplash(SplashScreenState.FAILED);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			handler.removeCallbacks(timeout);
			// onPageFinished can follow an error, and the failed flag keeps the FAILED or TIMEOUT
			// splash from being hidden then.
			if (!failed)
			{
				splash.setState(SplashScreenState.CONNECTED);
				splash.setVisibility(View.GONE);
			}
		}
	}
}

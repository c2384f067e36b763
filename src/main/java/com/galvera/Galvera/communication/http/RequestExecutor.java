/*
 * Runnable that prepares a request just before it runs, then starts a RequestTask for it with the
 * same handler.
 */
package com.galvera.Galvera.communication.http;

import android.os.AsyncTask;
import android.os.Build;

import com.galvera.Galvera.account.AccountManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpUriRequest;

final class RequestExecutor implements Runnable
{
	final ApiResponseHandler listener;
	final HttpUriRequest request;

	RequestExecutor(ApiResponseHandler responseListener, HttpUriRequest uriRequest)
	{
		this.listener = responseListener;
		this.request = uriRequest;
	}

	@Override
	public final void run()
	{
		RequestTask task = new RequestTask(this.listener);
		
		// The token is read at run time, so the account current when the request runs is the one
		// used.
		if (AccountManager.isLoggedIn())
		{
			this.request.setHeader("Authorization", "Bearer " + AccountManager.getAccount().accessToken);
		}

		if (this.request instanceof HttpEntityEnclosingRequest)
		{
			HttpEntity entity = ((HttpEntityEnclosingRequest)this.request).getEntity();

			if (entity != null)
			{
				((HttpEntityEnclosingRequest)this.request).setEntity(new ProgressHttpEntity(entity, this.listener));
			}
		}

		// From API 11, execute() runs tasks one at a time, so using the thread pool lets requests
		// run in parallel.
		if (Build.VERSION.SDK_INT >= 11)
		{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpUriRequest[]{this.request});
		}
		else
		{
			task.execute(new HttpUriRequest[]{this.request});
		}
	}
}

/*
 * Callbacks for one request: upload progress, failure, or the parsed result.
 */
package com.galvera.Galvera.communication.http;

public interface ApiResponseHandler
{
	void onProgress(final long totalBytes);
	void onError(final Exception e);
	void onSuccess(final Object object);
}

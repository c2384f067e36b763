/*
 * Wraps a request body so that its upload reports progress. Every HttpEntity method is passed
 * through to the wrapped entity, except writeTo, which hands it a ProgressOutputStream that counts
 * bytes and calls the listener's onProgress. RequestExecutor installs this wrapper on POST and PUT
 * bodies before the request runs.
 */
package com.galvera.Galvera.communication.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public final class ProgressHttpEntity implements HttpEntity {
	private HttpEntity entity;
	private ApiResponseHandler listener;

	public ProgressHttpEntity(HttpEntity httpEntity, ApiResponseHandler responseListener) {
		this.entity = httpEntity;
		this.listener = responseListener;
	}

	@Override
	public final void consumeContent() throws IOException {
		this.entity.consumeContent();
	}

	@Override
	public final InputStream getContent() throws IOException {
		return this.entity.getContent();
	}

	@Override
	public final Header getContentEncoding() {
		return this.entity.getContentEncoding();
	}

	@Override
	public final long getContentLength() {
		return this.entity.getContentLength();
	}

	@Override
	public final Header getContentType() {
		return this.entity.getContentType();
	}

	@Override
	public final boolean isChunked() {
		return this.entity.isChunked();
	}

	@Override
	public final boolean isRepeatable() {
		return this.entity.isRepeatable();
	}

	@Override
	public final boolean isStreaming() {
		return this.entity.isStreaming();
	}

	@Override
	public final void writeTo(OutputStream ostream) throws IOException {
		// Each writeTo makes a new stream, so a repeated write counts from zero again.
		this.entity.writeTo(new ProgressOutputStream(this, ostream, this.listener));
	}

}

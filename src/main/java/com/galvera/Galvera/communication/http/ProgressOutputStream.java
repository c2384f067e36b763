/*
 * Counts the bytes passed to a wrapped output stream and reports the running total to a handler's
 * onProgress.
 */
package com.galvera.Galvera.communication.http;

import java.io.IOException;
import java.io.OutputStream;

final class ProgressOutputStream extends OutputStream {
	final ProgressHttpEntity owner;
	private OutputStream delegate;
	private ApiResponseHandler listener;
	/**
	 * Total since this stream was created; lastReported holds the total at the last callback.
	 */
	private long bytesWritten;
	private long lastReported;

	public ProgressOutputStream(ProgressHttpEntity progressHttpEntity, OutputStream outputStream, ApiResponseHandler responseListener) {
		this.owner = progressHttpEntity;
		this.delegate = outputStream;
		this.listener = responseListener;
	}

	private void notifyProgress() {
		// Reports only after more than 1000 new bytes. Writes of 600 and then 600 report 1200
		// once, and a final stretch of 1000 bytes or fewer is never reported.
		if (this.listener != null && this.bytesWritten - this.lastReported > 1000) {
			lastReported = bytesWritten;
			this.listener.onProgress(this.bytesWritten);
		}
	}

	@Override
	public final void close() throws IOException {
		this.delegate.close();
	}

	@Override
	public final void flush() throws IOException {
		this.delegate.flush();
	}

	@Override
	public final void write(int oneByte) throws IOException {
		this.delegate.write(oneByte);
		this.bytesWritten++;
		this.notifyProgress();
	}

	@Override
	public final void write(byte[] buffer) throws IOException {
		this.delegate.write(buffer);
		this.bytesWritten += buffer.length;
		this.notifyProgress();
	}

	@Override
	public final void write(byte[] buffer, int offset, int count) throws IOException {
		// Adds count rather than buffer.length, since only that slice is written.
		this.delegate.write(buffer, offset, count);
		this.bytesWritten += count;
		this.notifyProgress();
	}

}

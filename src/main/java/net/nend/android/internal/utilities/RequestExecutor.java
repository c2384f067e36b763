/*
 * A Request supplies a URL and a parser. RequestTask does one blocking GET with 10-second connect
 * and read timeouts, reads the whole body and hands the bytes to makeResponse. The singleton's
 * execute runs the task on a pool thread and posts the outcome to the main looper, so the callback
 * runs on the main thread with the result or the exception.
 */
package net.nend.android.internal.utilities;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.nend.android.internal.exceptions.NendAdException;

/**
 * Runs HTTP GET requests off the main thread and delivers each result on the main thread.
 */
public final class RequestExecutor {

    public interface Request {
        /**
         * Turns the response body into the result; runs on the worker thread.
         */
        Object makeResponse(byte[] response);

        String getRequestUrl();
    }

    public interface Callback {
        /**
         * The result, or null and the failure.
         */
        void onComplete(Object result, Exception e);
    }

    /**
     * One GET of the request's URL; a status outside 2xx is a failure.
     */
    public static class RequestTask implements Callable<Object> {
        private final Request request;

        public RequestTask(Request request) {
            this.request = request;
        }

        @Override
        public Object call() throws Exception {
            // openConnection does not connect yet, so the timeouts below take effect because they
            // are set before getResponseCode opens the connection.
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getRequestUrl()).openConnection();
            try {
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                int status = connection.getResponseCode();
                // Example: 200 and 299 pass, while 199, 404 and 500 throw ERR_HTTP_REQUEST before
                // any body is read.
                if (status < 200 || status >= 300) {
                    throw new NendAdException(ErrorCode.ERR_HTTP_REQUEST);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    // Loops until read returns -1 at end of stream; the buffer bounds each chunk,
                    // not the body, which is held whole in memory.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                return request.makeResponse(out.toByteArray());
            } finally {
                connection.disconnect();
            }
        }
    }

    private static final RequestExecutor instance = new RequestExecutor();

    /**
     * Unbounded pool that reuses idle threads; a busy pool adds a thread per execute call, and
     * nothing here shuts it down.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private RequestExecutor() {
    }

    public static RequestExecutor getInstance() {
        return instance;
    }

    public void execute(final RequestTask task, final Callback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                Exception error = null;
                // Any Exception from the GET or from makeResponse is caught and passed on as the
                // error, so the worker never rethrows; Errors are not caught.
                try {
                    result = task.call();
                } catch (Exception e) {
                    error = e;
                }
                final Object finalResult = result;
                final Exception finalError = error;
                // The Handler is bound to the main looper, so onComplete runs on the main thread
                // although this code runs on a pool thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete(finalResult, finalError);
                    }
                });
            }
        });
    }
}

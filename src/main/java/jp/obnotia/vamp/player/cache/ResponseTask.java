/*
 * Runs one HTTP GET on an AsyncTask worker thread and reports the result on the main thread
 * through the listener. doInBackground stores the header map or the exception in fields and
 * returns the body text, or null on failure. onPostExecute then picks onResponse or onError by
 * whether that body is null, so the fields written in the background are read only after the task
 * has finished.
 */
package jp.obnotia.vamp.player.cache;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.obnotia.vamp.AdResponse;

/**
 * GETs one ad server URL off the main thread and hands the headers and the body to the listener.
 */
public final class ResponseTask extends AsyncTask {
    private final URL url;
    private final ResponseListener listener;
    private Map<String, List<String>> headers;
    private Exception error;

    public ResponseTask(URL url, ResponseListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            // Only 200 and 304 count as success; any other status, e.g. 404, becomes an
            // IOException and ends in onError.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_NOT_MODIFIED) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            // Header names are matched whatever their letter case; the status line has no name.
            headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                if (e.getKey() != null) {
                    headers.put(e.getKey(), e.getValue());
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                AdResponse.copyStream(in, out);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } catch (Exception e) {
            error = e;
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object body) {
        if (body != null) {
            listener.onResponse(headers, (String) body);
        } else {
            listener.onError(error);
        }
    }
}

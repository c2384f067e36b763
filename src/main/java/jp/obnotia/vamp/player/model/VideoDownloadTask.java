/*
 * Downloads one video over HTTP on an AsyncTask background thread, hands the response stream to
 * AdCache, then tells a DownloadListener how it went. execute() supplies the URL to fetch.
 * download checks that URL, then the status code, the content and the declared size, and then
 * stores the stream, recording a VAMPPlayerError on each failure path. That error field is written
 * in the background and read by deliverResult, which onPostExecute or onCancelled calls with the
 * outcome. The listener gets at most one callback per run.
 */
package jp.obnotia.vamp.player.model;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;

import jp.obnotia.vamp.AdResponse;
import jp.obnotia.vamp.util.ErrorLogger;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.cache.AdCache;

public final class VideoDownloadTask extends AsyncTask {
    /**
     * May be null; results are then dropped without logging.
     */
    private final DownloadListener listener;
    /**
     * Passed to AdCache.putStream next to the fetched address; the request itself uses the
     * execute() argument, not this value.
     */
    private final String url;
    /**
     * Stays null on success; each path where download returns false leaves a non-null value here,
     * which deliverResult relies on when it logs.
     */
    private VAMPPlayerError error;

    public VideoDownloadTask(final String url,
                             final DownloadListener listener) {
        this.url = url;
        this.listener = listener;
    }

    /**
     * Returns true only when AdCache.putStream accepted the stream; args[0] is the URL fetched and
     * any further elements are ignored.
     */
    private Boolean download(final String... args) {
        InputStream stream = null;
        HttpURLConnection urlConnection = null;

        boolean success = false;

        // A null array, a null first element or an empty string skips the network entirely and
        // fails with UNSPECIFIED.
        if (args != null
                && args[0] != null
                && args[0].length() > 0) {
            final String videoUrl = args[0];

            try {
                final URL url = new URL(videoUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // Connecting may take up to 5 seconds and reading up to 300000 ms, which is 5
                // minutes; either expiry arrives as SocketTimeoutException.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(300000);
                urlConnection.connect();

                final int responseCode = urlConnection.getResponseCode();
                AdResponse.logInfo("HTTP response code:" + responseCode);

                // 200 and 304 count as success, 403 maps to FILE_NOT_FOUND and every other code to
                // SERVER_ERROR; for example a 404 yields SERVER_ERROR.
                error = responseCode != HttpURLConnection.HTTP_OK
                        && responseCode != HttpURLConnection.HTTP_NOT_MODIFIED ?
                        responseCode == HttpURLConnection.HTTP_FORBIDDEN ?
                                VAMPPlayerError.FILE_NOT_FOUND :
                                VAMPPlayerError.SERVER_ERROR : null;
                if (error != null) {
                    AdResponse.logWarning("Failed response.");
                    return success;
                }

                // Checked before the size limit, so a null content object fails with
                // FILE_NOT_FOUND even for an oversized file.
                if (urlConnection.getContent() == null) {
                    error = VAMPPlayerError.FILE_NOT_FOUND;
                    AdResponse.logWarning("Obtained null response from video url.");
                    return success;
                }

                // 25 MB download limit
                if (urlConnection.getContentLength() > 26214400) {
                    // Only a declared length above 26214400 bytes fails here; an unknown length
                    // reads as -1 and the download goes ahead.
                    error = VAMPPlayerError.EXCEED_FILE_SIZE;
                    AdResponse.logWarning("Video exceeded max download size");
                    return success;
                }

                stream = urlConnection.getInputStream();
                // AdCache consumes the stream; a false return becomes CACHE_SERVICE_ERROR.
                if (AdCache.putStream(videoUrl, this.url, stream)) {
                    success = true;
                } else {
                    error = VAMPPlayerError.CACHE_SERVICE_ERROR;
                }
                // Returning from inside try still runs the finally block, so the stream and
                // connection are released before the result leaves.
                return success;

            } catch (final SocketTimeoutException e) {
                // Timeouts are logged through ErrorLogger and kept distinct; every other
                // exception, a malformed URL included, becomes NETWORK_ERROR.
                ErrorLogger.logError(VAMPPlayerError.HTTP_REQUEST_TIMEOUT.toString(), e);
                error = VAMPPlayerError.HTTP_REQUEST_TIMEOUT;
            } catch (final Exception e) {
                AdResponse.logInfo("Failed to download media: " + e.getMessage());
                error = VAMPPlayerError.NETWORK_ERROR;
            } finally {
                // The stream is closed, and the connection with any stream getContent opened is
                // released, on every path. A close failure is only logged and does not change
                // success.
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (final IOException e) {
                    ErrorLogger.logError(VAMPPlayerError.UNSPECIFIED.toString(), e);
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        } else {
            error = VAMPPlayerError.UNSPECIFIED;
        }

        return success;
    }

    /**
     * Runs on the main thread via onPostExecute or onCancelled; a false result logs the recorded
     * error before onFailure.
     */
    private void deliverResult(final Boolean result) {
        if (listener != null) {
            if (result) {
                listener.onSuccess();
            } else {
                AdResponse.logWarning(error.toString());
                listener.onFailure();
            }
        }
    }

    @Override
    protected final Object doInBackground(final Object[] objects) {
        // The execute() arguments are Strings, in whichever array the caller's varargs made.
        return download(Arrays.copyOf(objects, objects.length, String[].class));
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancellation, so a cancelled run still
     * reports failure, replacing any error download had set.
     */
    @Override
    protected final void onCancelled() {
        error = VAMPPlayerError.UNSPECIFIED;
        deliverResult(false);
    }

    @Override
    protected final void onPostExecute(final Object object) {
        deliverResult((Boolean) object);
    }
}

/*
 * Runs one HTTP request on an AsyncTask background thread and reports the outcome to an
 * HttpCallback on the UI thread. doInBackground turns the execute arguments into strings and calls
 * request, which opens the connection, writes a POST body when the method is POST, adds headers,
 * and reads the body from the normal or the error stream. request stores the status code, body and
 * any error in fields, and its Boolean result tells onPostExecute whether to pass those fields to
 * onSuccess or to onFailure. A cancelled task is reported through onTimeout instead.
 */
package jp.obnotia.vamp.util;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

/**
 * HttpUrlConnectionを利用し接続を処理するTask。
 * {@link AsyncTask}を利用しているため、非同期で動作する。
 */
public final class HttpUrlConnectionTask extends AsyncTask {

    /** リクエストURL。 **/
    private String url = "";

    /** リスナ。 **/
    private HttpCallback listener = null;

    /** レスポンスコード。 **/
    private int responseCode = -1;

    /** 汎用的なエラー。 **/
    private Exception error;

    /** レスポンスボディ。 **/
    private String body;

    /** リクエストメソッド。 **/
    private String method = "GET";

    /** リクエストヘッダ。 **/
    private Map headers;

    /**
     * 初期化済みのインスタンスを返す。
     * @param url URL
     * @param listener コールバックリスナ
     */
    public HttpUrlConnectionTask(String url, HttpCallback listener) {
        // Passes null headers, so addHeaders adds nothing.
        this(url, listener, null);
    }

    /**
     * 初期化済みのインスタンスを返す。リクエストヘッダの指定付き。
     * @param url URL
     * @param listener コールバックリスナ
     * @param headers リクエストヘッダ
     */
    public HttpUrlConnectionTask(String url, HttpCallback listener, Map headers) {
        // The url is parsed only later, in request, so a malformed string is not caught here. It
        // surfaces in onFailure as the generic connection error, with response code -1.
        this.url = url;
        this.listener = listener;
        this.headers = headers;
    }

    /**
     * ストリームからStringを生成する
     * @param is BufferedInputStreamまたはInputStream
     * @return レスポンスボディ
     * @throws IOException
     */
    private static String readStream(InputStream is) throws IOException {
        // Decodes with the platform default charset and appends 1024-char chunks until read
        // returns -1. An empty body gives an empty string.
        InputStreamReader r = new InputStreamReader(is);
        StringBuilder sb = new StringBuilder();
        char[] c = new char[1024];
        int len = 0;
        while ((len = r.read(c)) >= 0) {
            sb.append(c, 0, len);
        }
        return sb.toString();
    }

    /**
     * リクエストヘッダを付与する。
     * @param conn HttpURLConnection
     */
    private void addHeaders(HttpURLConnection conn) {
        if (headers != null) {
            // Each key and value is cast to String. A non-String entry throws ClassCastException,
            // which request catches and reports as a failure carrying that exception.
            for(Object keyObj : headers.keySet()) {
                String key = (String)keyObj;
                conn.addRequestProperty(key, (String) headers.get(key));
            }
        }
    }

    /**
     * HTTPリクエスト処理
     * @param params POSTリクエストボディ
     * @return リクエストに成功したかどうか。
     */
    private Boolean request(String... params) {
        HttpURLConnection conn = null;
        // Starts as true and is cleared only by an unexpected status or a caught exception. A
        // request whose only problem was in the POST-body step therefore reaches onSuccess, which
        // never receives the error field.
        boolean result = true;
        try {
            URL requestURL = new URL(url);
            conn = (HttpURLConnection) requestURL.openConnection();

            if (method.equals("POST")) {
                // This local shadows the body field. It holds the outgoing payload, taken from the
                // first execute argument or left empty when none was given, while the field
                // receives the response.
                String body = (params.length > 0 ? params[0] : "");
                try {
                    conn.setRequestMethod("POST");
                } catch (ProtocolException e) {
                    error = new Exception("Failed to set the request method to HttpUrlConnection.");
                }
                conn.setDoInput(true);
                conn.setDoOutput(true);
                BufferedOutputStream os = null;
                try {
                    os = new BufferedOutputStream(conn.getOutputStream());
                    os.write(body.getBytes());
                    os.flush();
                } catch (Exception e) {
                    // エラーが発生したがここでは実行結果には反映しない
                    error = new Exception("Failed to set the request body to HttpUrlConnection.");
                } finally {
                    try {
                        if (os != null) {
                            os.close();
                        }
                    } catch (IOException e) {
                        error = new Exception("Failed to close HttpUrlConnection.");
                    }
                }
            }

            addHeaders(conn);

            conn.connect();
            responseCode = conn.getResponseCode();
            ErrorLogger.logDebug("HTTP response code:" + responseCode);

            // Only 200 and 304 count as success. A 201 or 204, for example, takes the else branch
            // and is reported through onFailure with that code.
            if (responseCode == HttpURLConnection.HTTP_OK
                    || responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                body = readStream(new BufferedInputStream(conn.getInputStream()));
            } else {
                body = readStream(new BufferedInputStream(conn.getErrorStream()));
                error = new Exception("Failed to HttpUrlConnection.");
                result = false;
            }
        } catch (IOException e) {
            // Every IOException, including a malformed URL or an unreachable host, is replaced by
            // one generic message. responseCode stays -1 if no status had been read.
            error = new Exception("Failed to HttpUrlConnection.");
            result = false;
        } catch (Exception e) {
            // Any other exception, such as a ClassCastException from headers, is passed on
            // unchanged.
            error = e;
            result = false;
        } finally {
            // Runs on every path, so the connection is released whether or not the body was read.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        // Every execute argument must be a String, since copying into a String[] throws
        // ArrayStoreException otherwise, on the background thread.
        return request(Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected final void onCancelled() {
        // Any cancel, not only a timeout, reaches the listener as onTimeout, and AsyncTask does
        // not call onPostExecute for a cancelled task.
        super.onCancelled();

        /* キャンセル時にリスナへ通知 */
        if (listener != null) {
            listener.onTimeout();
        }
    }

    @Override
    protected final void onPostExecute(Object o) {
        // request returns a non-null Boolean on every path, so this unboxing cannot fail. With no
        // listener set, the outcome reaches only the debug log.
        boolean result = (Boolean) o;
        /* レスポンスの受け取り */
        if (result) {
            if (listener != null) {
                listener.onSuccess(body);
            } else {
                ErrorLogger.logDebug("HttpURLConnectionTask onSuccess");
            }
        } else {
            if (listener != null) {
                listener.onFailure(error, responseCode, body);
            } else {
                ErrorLogger.logDebug("HttpURLConnectionTask onFailed");
            }
        }
    }

}

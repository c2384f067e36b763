package jp.obnotia.vamp.util;

/**
 * Result of an HttpUrlConnectionTask, on the main thread.
 */
public interface HttpCallback {
    void onSuccess(String body);

    /**
     * Gets the exception along with the response code and body.
     */
    void onFailure(Exception error, int responseCode, String body);

    void onTimeout();
}

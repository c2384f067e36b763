package jp.obnotia.vamp.player.cache;

import java.util.Map;

/**
 * このクラスはメインスレッド用通知Runnableです。
 */
final class CacheResultPoster implements Runnable {
    private AdCache loader;
    private Map     callback;
    private String  response;

    CacheResultPoster(AdCache loader, Map callback, String response) {
        this.loader = loader;
        this.callback = callback;
        this.response = response;
    }

    @Override
    public final void run() {
        // Runs on the main thread because AdCache.onResponse posts this through
        // loader.mainHandler; the callback map and response are handed on unchanged.
        loader.loader.handleResponseHeaders(callback, response);
    }
}

package jp.obnotia.vamp.player.cache;

import java.util.Map;

/**
 * このクラスはメインスレッド用通知Runnableです。
 */
final class CacheResultPoster implements Runnable {
    private AdCache cache;
    private Map     headers;
    private String  body;

    CacheResultPoster(AdCache cache, Map headers, String body) {
        this.cache = cache;
        this.headers = headers;
        this.body = body;
    }

    @Override
    public final void run() {
        // Runs on the main thread because AdCache.onResponse posts this through
        // loader.mainHandler; the headers map and body are handed on unchanged.
        cache.loader.handleResponseHeaders(headers, body);
    }
}

/*
 * Covers the prefetch cycle: the manager fetches the site's file list, downloads files into the
 * prefetch folder, reports result entries, and then answers page requests whose query names a
 * cached key. The listener stores the results array or the error in volatile fields that tests
 * poll with await. Further cases cover a file requested mid-download, keys that fail or leave the
 * folder, and a failed list.
 */
package com.galvera.Galvera.communication.prefetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import com.galvera.Galvera.GalveraTestCase;
import com.galvera.Galvera.model.FileStore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PrefetchTest extends GalveraTestCase {
    private volatile JSONArray results;
    private volatile Exception error;

    private final PrefetchListener listener = new PrefetchListener() {
        @Override
        public void onError(Exception e) {
            error = e;
        }

        @Override
        public void onResult(JSONArray r) {
            results = r;
        }
    };

    @Test
    public void refreshedFilesAreServedToTheSitesPages() throws Exception {
        site.prefetchFile("style.css", "text/css", "body { color: red; }");
        PrefetchManager.resetCacheAndNotify(listener);
        await(() -> results != null);

        assertEquals(1, results.length());
        assertTrue(results.getJSONObject(0).getBoolean("updated"));
        // Host and key must both match: this host with epkey=style.css hits, while a foreign host
        // or an unknown key returns null.
        WebResourceResponse response = PrefetchManager.interceptRequest("https://app.galvera.com/theme.css?v=1&epkey=style.css");
        assertEquals("text/css", response.getMimeType());
        // The cached response allows any origin, so pages on other origins can read it.
        assertEquals("*", response.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals("body { color: red; }", new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));

        assertNull(PrefetchManager.interceptRequest("https://example.com/theme.css?epkey=style.css"));
        assertNull(PrefetchManager.interceptRequest("https://app.galvera.com/theme.css?epkey=other.css"));
    }

    @Test
    public void aFileIsNotServedWhileItDownloads() throws Exception {
        site.prefetchFile("app.js", "text/javascript", "new();");
        CountDownLatch release = new CountDownLatch(1);
        // The download blocks on the latch, holding the file mid-download while the test probes
        // it.
        site.server.route("/files/app.js", r -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            return new StandInServer.Response(200, "text/javascript", "new();");
        });
        PrefetchManager.resetCacheAndNotify(listener);
        await(() -> !site.server.requests("/files/app.js").isEmpty());

        // Content written under the same name is still not served; the ongoing download, not the
        // file's existence, blocks serving.
        FileStore.writeText(FileStore.getPrefetchDir() + "/app.js", "half");
        // The ep_key query name is accepted too, as the later hit on the same URL shows.
        assertNull(PrefetchManager.interceptRequest("https://galvera.com/app.js?ep_key=app.js"));
        release.countDown();
        await(() -> results != null);
        WebResourceResponse response = PrefetchManager.interceptRequest("https://galvera.com/app.js?ep_key=app.js");
        assertEquals("new();", new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void anEmptyManifestAndAFileThatCannotBeSavedAreReported() throws Exception {
        // With no files listed, an empty array is still delivered.
        PrefetchManager.resetCacheAndNotify(listener);
        await(() -> results != null);
        assertEquals(0, results.length());

        // Clearing the field lets the next await wait for the second run.
        results = null;
        site.prefetchFile("css/app.css", "text/css", "p {}").prefetchFile("inside.txt", "text/plain", "kept");
        PrefetchManager.resetCacheAndNotify(listener);
        await(() -> results != null);

        assertEquals(2, results.length());
        // Result order is not relied on, so the failed entry is found by its error field.
        JSONObject failed = results.getJSONObject(0).has("error") ? results.getJSONObject(0) : results.getJSONObject(1);
        // The key in a subfolder is reported with updated false, while the other file is still
        // saved.
        assertEquals("css/app.css", failed.getJSONObject("file").getString("k"));
        assertFalse(failed.getBoolean("updated"));
        assertNull(PrefetchManager.interceptRequest("https://galvera.com/app.css?epkey=css/app.css"));
        assertTrue(new File(FileStore.getPrefetchDir(), "inside.txt").exists());
    }

    @Test
    public void aKeyLeavingTheFolderIsSkippedAndAFailedManifestReported() throws Exception {
        // A key that climbs out of the folder is dropped before any download: no result entry, no
        // file and no request.
        site.prefetchFile("../outside.txt", "text/plain", "escaped").prefetchFile("inside.txt", "text/plain", "kept");
        PrefetchManager.resetCacheAndNotify(listener);
        await(() -> results != null);

        assertEquals(1, results.length());
        assertEquals("inside.txt", results.getJSONObject(0).getJSONObject("file").getString("k"));
        assertFalse(new File(FileStore.getPrefetchDir(), "../outside.txt").exists());
        assertTrue(site.server.requests("/files/../outside.txt").isEmpty());

        // A failed list reaches onError with the body's error field as message, and the previously
        // cached file is gone.
        site.server.route("/api/prefetch", r -> new StandInServer.Response(500, "application/json", "{\"error\":\"maintenance\"}"));
        PrefetchManager.resetCacheAndNotify(listener);
        await(() -> error != null);
        assertEquals("maintenance", error.getMessage());
        assertFalse(new File(FileStore.getPrefetchDir(), "inside.txt").exists());
    }
}

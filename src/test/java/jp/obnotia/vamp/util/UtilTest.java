/*
 * Runs HttpUrlConnectionTask against a StandInServer and records each callback as one string in a
 * shared list, so that consecutive requests can be checked in order. It then uses Robolectric's
 * ShadowLog to see which ErrorLogger calls reach the VAMPSDK tag as the log level and the QA flag
 * change.
 */
package jp.obnotia.vamp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.obnotia.vamp.player.VAMPPlayerTest;
import standin.StandInServer;

/** HttpUrlConnectionTask's GET and callbacks; ErrorLogger's levels and the manifest QA flag. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private final List<String> results = new ArrayList<>();

    private void get(String url) throws Exception {
        // Taking the size first lets the wait end on this request's own entry, which keeps the
        // entries in request order.
        int before = results.size();
        // Runs on the thread pool, off the test thread, and sends the header X-Spot: 7.
        new HttpUrlConnectionTask(url, new HttpCallback() {
            public void onSuccess(String body) { results.add("ok " + body); }
            public void onFailure(Exception error, int code, String body) { results.add(code + " " + body); }
            public void onTimeout() { results.add("timeout"); }
        }, Collections.singletonMap("X-Spot", "7")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        VAMPPlayerTest.waitFor(() -> results.size() > before);
    }

    @Test
    public void aGetSendsItsHeadersAndReportsSuccessOrFailure() throws Exception {
        StandInServer server = new StandInServer().file("/a", "text/plain", "body");
        try {
            get(server.url("/a"));
            get(server.url("/none"));
            // The unrouted path reaches onFailure as code 404 with body "not found".
            assertEquals("[ok body, 404 not found]", results.toString());
            assertEquals("7", server.requests("/a").get(0).headers.get("x-spot"));
            HttpUrlConnectionTask task = new HttpUrlConnectionTask(server.url("/a"), new HttpCallback() {
                public void onSuccess(String body) { results.add("ok"); }
                public void onFailure(Exception error, int code, String body) { results.add("fail"); }
                public void onTimeout() { results.add("timeout"); }
            });
            // The task is cancelled before it runs, and the test expects it to report through
            // onTimeout, as the third entry after the two from get.
            task.cancel(true);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            VAMPPlayerTest.waitFor(() -> results.size() == 3);
            assertEquals("timeout", results.get(2));
        } finally {
            server.stop();
        }
    }

    @Test
    public void theLogLevelFiltersAndTheManifestFlagTurnsOnQaLogs() throws Exception {
        // Dropped at the starting level; of these three calls only "shown" is expected in the log.
        ErrorLogger.logDebug("hidden");
        ErrorLogger.setLogLevel(Log.DEBUG);
        ErrorLogger.log("shown", new Exception("e"));
        ErrorLogger.setLogLevel(Log.INFO);
        // Dropped too, since no QA flag has been loaded yet.
        ErrorLogger.logQa("qa off", null);
        assertEquals(1, ShadowLog.getLogsForTag("VAMPSDK").size());
        assertTrue(ShadowLog.getLogsForTag("VAMPSDK").get(0).msg.endsWith("shown"));

        Context app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putBoolean("vamp_qatest_enable", true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        // The meta-data takes effect only once loadQaTestFlag reads it from the manifest.
        assertFalse(ErrorLogger.isQaTestEnabled());
        ErrorLogger.loadQaTestFlag(app);
        ErrorLogger.logQa("qa on", null);
        // This is the second line, after "shown"; QA lines get the "[QA]" prefix and pass at level
        // INFO.
        assertEquals("[QA]qa on", ShadowLog.getLogsForTag("VAMPSDK").get(1).msg);
    }
}

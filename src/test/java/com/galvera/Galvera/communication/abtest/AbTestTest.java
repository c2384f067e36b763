/*
 * Checks that setting an identity loads the site's A/B tests in the background and notifies a
 * listener once, that variants stay stable, and that a failed load is retried. The loading flag
 * and retry count are static, so each test resets them first and removes its counting listener
 * afterwards.
 */
package com.galvera.Galvera.communication.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvera.Galvera.GalveraTestCase;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AbTestTest extends GalveraTestCase {
    private final AtomicInteger loaded = new AtomicInteger();
    /**
     * Counts notifications; tests wait until it reaches exactly one.
     */
    private final AbTestListener listener = () -> loaded.incrementAndGet();

    @Before
    public void listen() {
        AbTestManager.loading = false;
        AbTestManager.retryCount = 0;
        AbTestManager.addListener(listener);
    }

    @org.junit.After
    public void stopListening() {
        AbTestManager.removeListener(listener);
    }

    @Test
    public void aLoadedTestsVariantIsPostedOnceAndItsConversionRecorded() throws Exception {
        // The second argument fixes a test's choice: null leaves "button" to be picked among red
        // and blue, while "title" is fixed to "short", as asserted below.
        site.abTest("button", null, "red", "blue").abTest("title", "short", "short", "long");
        AbTestManager.setIdentity("player-7");
        assertTrue(AbTestManager.isLoading());
        await(() -> loaded.get() == 1);

        String variant = AbTestManager.getVariant("button");
        assertEquals(variant, AbTestManager.getVariant("button"));
        assertEquals("short", AbTestManager.getVariant("title"));
        // An unknown test name falls back to "control".
        assertEquals("control", AbTestManager.getVariant("missing"));
        AbTestManager.recordConversion("button");
        AbTestManager.recordConversion("title");
        // Two conversions are recorded but only the button's reaches the site, and three events
        // are expected, the first being loadTests.
        await(() -> site.conversions.size() == 1 && site.events.size() == 3);

        // Exactly one selection is posted, for button, carrying the identity and the variant
        // returned above.
        assertEquals(1, site.selections.size());
        JSONObject selection = site.selections.get(0);
        assertEquals("player-7", selection.getString("identity"));
        assertEquals(variant, selection.getString("selection"));
        assertEquals("button", site.conversions.get(0).getString("test"));
        assertEquals("loadTests", site.events.get(0).getString("eventType"));
    }

    @Test
    public void aFailedLoadIsRetried() {
        AtomicInteger calls = new AtomicInteger();
        // The first call answers 503 and later calls succeed, so exactly one retry is expected.
        site.server.route("/abtest/tests", r -> calls.incrementAndGet() == 1
                ? new StandInServer.Response(503, "text/plain", "busy")
                : new StandInServer.Response(200, "application/json", "[{\"id\":\"late\",\"selection\":\"B\"}]"));

        AbTestManager.setIdentity("player-8");
        await(() -> loaded.get() == 1);

        assertEquals(2, calls.get());
        assertEquals(1, AbTestManager.retryCount);
        assertEquals("B", AbTestManager.getSelections().get("late"));
    }
}

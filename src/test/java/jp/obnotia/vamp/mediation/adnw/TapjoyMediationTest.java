/*
 * Exercises the mediation adapter against a real Activity, logging each listener event as its
 * event type followed by the ad's error code and keeping the ad objects for later inspection. Each
 * adapter is built with init and then setAdParams, where the JSON names the placement. The tests
 * then call load and show and compare the exact sequence of codes. An empty params object drives
 * the failure path.
 */
package jp.obnotia.vamp.mediation.adnw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.obnotia.vamp.VAMPAd;
import jp.obnotia.vamp.mediation.AdNetworkAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TapjoyMediationTest {

    private final List<String> events = new ArrayList<>();
    private final List<VAMPAd> ads = new ArrayList<>();

    /**
     * Builds a fresh adapter and activity on each call, but all of them append to this test's
     * events and ads lists.
     */
    private TapjoyMediation adapter(String adParams) {
        TapjoyMediation adapter = new TapjoyMediation();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter.init(activity, "tapjoy-key", false, new AdNetworkAdapter.Listener() {
            @Override
            public void onEvent(int eventType, VAMPAd ad) {
                // Type and error code in one string, so one assertion checks both what happened
                // and whether it failed. For example, "131072 0" is that event type with error
                // code 0.
                events.add(eventType + " " + ad.getErrorCode());
                ads.add(ad);
            }
        });
        adapter.setAdParams(adParams);
        return adapter;
    }

    @Test
    public void loadReportsReadyAndShowReportsStartCompleteAndDismiss() {
        TapjoyMediation adapter = adapter("{\"placement\":\"video\"}");
        // Checked first, so missing SDK classes fail here rather than showing up as an odd event
        // list.
        assertTrue(adapter.hasSdkClasses());

        adapter.load();
        // load reports synchronously: the event is already in the list when the call returns, with
        // no looper idling.
        assertEquals(Arrays.asList("131072 0"), events);
        assertTrue(adapter.isReady());

        adapter.show();
        // show adds three more events in this order. Afterwards the adapter is neither ready nor
        // showing, so one load serves one show.
        assertEquals(Arrays.asList("131072 0", "65536 0", "4 0", "8 0"), events);
        assertFalse(adapter.isReady());
        assertFalse(adapter.isShowing());
    }

    @Test
    public void aLoadWhileContentIsReadyReportsReadyAgain() {
        TapjoyMediation adapter = adapter("{\"placement\":\"video\"}");
        adapter.load();
        adapter.load();
        // A second load while content is ready is not ignored; it reports the same event again
        // with error code 0.
        assertEquals(Arrays.asList("131072 0", "131072 0"), events);
    }

    @Test
    public void failuresReportTheirCodes() {
        // The params contain no placement key, so load fails with code 3001, and show, with
        // nothing loaded, fails with 3002.
        TapjoyMediation adapter = adapter("{}");

        adapter.load();
        adapter.show();
        assertEquals(Arrays.asList("262144 3001", "16 3002"), events);
        // Only the first failure's ad is inspected, and its description must match this text
        // exactly.
        assertEquals("(-1)no placement name", ads.get(0).getErrorInfo().getDescription());
    }
}

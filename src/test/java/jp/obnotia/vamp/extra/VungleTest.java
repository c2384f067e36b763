/*
 * Drives the singleton SDK wrapper through init, load and play under Robolectric, recording every
 * listener callback as a short string so tests can compare the exact sequence. The SDK reports
 * from its own thread, so waitFor keeps idling the main looper until the expected entry appears.
 * The recorder prefixes any callback that runs off the main looper, so a delivery on the wrong
 * thread fails the list comparison. Both tests get the same instance from getInstance; the first
 * replaces its listeners with clearAndSetEventListeners, while the second adds to them.
 */
package jp.obnotia.vamp.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vungle.publisher.VungleInitListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VungleTest {

    /**
     * JUnit creates a new test instance for each test method, so each test starts with an empty
     * list.
     */
    private final List<String> events = new ArrayList<>();

    /** Records each event, marked when it does not come on the handler's (main) thread. */
    private final VungleEventListener recorder = new VungleEventListener() {
        private void add(String event) {
            // A thread with no looper gets null from myLooper, so it also counts as off the main
            // thread.
            boolean onHandlerThread = Looper.myLooper() == Looper.getMainLooper();
            events.add(onHandlerThread ? event : "off-thread " + event);
        }

        @Override
        public void onAdAvailabilityUpdate(String placement, boolean isAdAvailable) {
            add("available " + placement + " " + isAdAvailable);
        }

        @Override
        public void onAdEnd(String placement, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
            add("end " + placement + " " + wasSuccessfulView);
        }

        @Override
        public void onAdStart(String placement) {
            add("start " + placement);
        }

        @Override
        public void onUnableToPlayAd(String placement, String reason) {
            add("unable " + placement);
        }
    };

    /** The SDK reports on its own thread: runs the handler's queue until the event has come. */
    private void waitFor(String event) throws InterruptedException {
        // Five-second deadline. fail() throws, so the loop ends either when the event appears or
        // with a failure that lists the events seen so far.
        long end = System.currentTimeMillis() + 5000;
        while (!events.contains(event)) {
            if (System.currentTimeMillis() > end) {
                fail("no " + event + " in " + events);
            }
            // The sleep gives the SDK thread time to post. idle() then runs everything queued on
            // the main looper, so callbacks posted there reach events.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void initLoadAndPlayReportStartAndEndOnTheHandlerThread() throws InterruptedException {
        Vungle vungle = Vungle.getInstance();
        vungle.clearAndSetEventListeners(recorder);
        // init reports through a listener, so a latch turns it into a blocking wait of at most
        // five seconds.
        final CountDownLatch initialized = new CountDownLatch(1);
        vungle.init(RuntimeEnvironment.getApplication(), "app-1", new String[]{"P1"}, new VungleInitListener() {
            @Override
            public void onSuccess() {
                initialized.countDown();
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
        assertTrue(initialized.await(5, TimeUnit.SECONDS));
        assertTrue(vungle.isInitialized());

        vungle.loadAd("P1");
        waitFor("available P1 true");
        assertTrue(vungle.isAdPlayable("P1"));

        vungle.playAd("P1", vungle.getGlobalAdConfig());
        waitFor("end P1 true");
        // The exact list shows one availability, then start, then end, each once and each on the
        // main thread.
        assertEquals(Arrays.asList("available P1 true", "start P1", "end P1 true"), events);
    }

    @Test
    public void addingTheListenerAgainReportsEachFailureOnce() throws InterruptedException {
        Vungle vungle = Vungle.getInstance();
        vungle.addEventListeners(recorder);
        vungle.addEventListeners(recorder);

        // Neither placement was loaded, so each play should report unable. The recorder is
        // registered twice, yet only one entry per placement is expected.
        vungle.playAd("not-loaded", vungle.getGlobalAdConfig());
        vungle.playAd("not-loaded-2", vungle.getGlobalAdConfig());
        // The test waits only for the second placement; the full-list assertion then also checks
        // that the first placement was reported exactly once.
        waitFor("unable not-loaded-2");
        assertEquals(Arrays.asList("unable not-loaded", "unable not-loaded-2"), events);
    }
}

/*
 * Runs the public player API as an app would. Each test loads a VAST document whose URL/
 * placeholders are rewritten to the local server, lets the player cache the media and end card,
 * shows the ad and drives the resulting player activity through the main looper. The listener set
 * up in load records each callback as a short string in events, and hits lists tracking requests
 * in the order the server received them, so tests assert exact sequences of both. Playback time
 * passes only when play idles the looper for a given span, which lets a test stop a video at a
 * chosen position. nextAd and showOnReceive let callbacks load or show from inside the listener.
 */
package jp.obnotia.vamp.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.obnotia.vamp.player.cache.AdCache;
import jp.obnotia.vamp.player.cache.AdSession;
import standin.StandInServer;

/** The video-ad SDK as an app calls it, against a stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class VAMPPlayerTest {
    /**
     * Intent extra key for the session passed to the player activity; PlayerScreenTest reads it
     * too.
     */
    static final String SESSION = "jp.obnotia.vamp.player.AdConfigurationKey";
    private StandInServer server;
    private Activity activity;
    private final List<String> events = new ArrayList<>();
    /**
     * When true, onReceive calls show() at once and records its result, e.g. receive:true.
     */
    private boolean showOnReceive;
    /** An ad the app loads from inside onClose and onFail. */
    private String nextAd;
    private VAMPPlayer player;
    private MediaPlayer video;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        // Files of 4096 and 100 bytes; showAd checks the cached file's length against 4096.
        server.file("/video.mp4", "video/mp4", new byte[4096]);
        server.file("/small.mp4", "video/mp4", new byte[100]);
        // Serves real PNG bytes from the app's assets as the end card image.
        server.file("/endcard.png", "image/png", Files.readAllBytes(Paths.get("src/main/assets/adgp_vamp_close.png")));
        // Every path under /t/ answers 200 with an empty body, so hits can read tracking from the
        // request log.
        server.route("/t/", r -> new StandInServer.Response(200, "image/gif", ""));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both permissions are granted up front; one test later denies network state to reach a
        // settings error.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** An inline VAST document: the media files given, tracking to /t/..., a progress at 2 s. */
    static String vast(String mediaFiles) {
        String t = "<Tracking event=\"%s\">%s</Tracking>";
        StringBuilder trackings = new StringBuilder();
        // Seven tracking events plus a progress event at 2 s. In the 4 s video, progress and
        // midpoint are both due at 2 s, and the first test expects progress to come first.
        for (String e : new String[]{"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "pause", "resume"}) {
            trackings.append(String.format(t, e, "URL/t/" + e));
        }
        return "<VAST version=\"3.0\"><Ad id=\"1\"><InLine><AdSystem>s</AdSystem><Impression>URL/t/imp</Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:04</Duration><TrackingEvents>" + trackings
                + "<Tracking event=\"progress\" offset=\"00:00:02\">URL/t/progress</Tracking></TrackingEvents>"
                + "<VideoClicks><ClickThrough>URL/lp</ClickThrough><ClickTracking>URL/t/click</ClickTracking></VideoClicks>"
                + "<MediaFiles>" + mediaFiles + "</MediaFiles></Linear></Creative><Creative><CompanionAds><Companion width=\"480\" "
                + "height=\"320\"><StaticResource creativeType=\"image/png\">URL/endcard.png</StaticResource></Companion>"
                + "</CompanionAds></Creative></Creatives></InLine></Ad></VAST>";
    }

    /**
     * size is inserted raw as attributes, so callers pass width and height and may add a bitrate.
     */
    static String media(String type, String size, String path) {
        return "<MediaFile delivery=\"progressive\" type=\"" + type + "\" " + size + ">URL" + path + "</MediaFile>";
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Checks the condition before each pass, then asserts the ten-second deadline, idles the
        // main looper and sleeps 20 ms.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
        }
    }

    private String withServer(String xml) {
        // Replaces every URL/ placeholder with the server's base URL, so URL/t/imp becomes that
        // server's /t/imp.
        return xml.replace("URL/", server.url("/"));
    }

    private VAMPPlayer load(String xml, String tag) throws InterruptedException {
        // Counts events before loading, so the wait ends at the first new callback, whether
        // success or failure.
        int before = events.size();
        // A new player on each call. The listener reads the field, so its show() and loadNext act
        // on the latest player.
        player = new VAMPPlayer(activity);
        player.setPlayerListener(new VAMPPlayerListener() {
            public void onReceive(Map result) {
                events.add("receive" + (showOnReceive ? ":" + player.show() : ""));
            }

            public void onPlay(Map result) {
                events.add("play");
            }

            public void onFail(Map result, VAMPPlayerError error) {
                events.add("fail:" + error);
                // Loading from inside onFail and onClose calls back into the player while it is
                // still delivering a callback.
                loadNext();
            }

            public void onComplete(Map result) {
                events.add("complete");
            }

            public void onClose(Map result, boolean cancelled) {
                events.add("close:" + cancelled);
                loadNext();
            }

            private void loadNext() {
                if (nextAd != null) {
                    // The follow-up ad is only loaded, not shown, so its receive is recorded
                    // without a result.
                    showOnReceive = false;
                    player.loadVAST(withServer(nextAd), null);
                    // Cleared after the call, so each nextAd produces only one follow-up load.
                    nextAd = null;
                }
            }
        });
        // A null document is passed through unchanged so the null-input failure can be tested.
        player.loadVAST(xml == null ? null : withServer(xml), tag);
        waitFor(() -> events.size() > before);
        return player;
    }

    private Intent startedPlayer() {
        // Idles first, so any activity start queued on the main looper has happened before the
        // intent is read.
        shadowOf(getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Loads an ad with a video of the length, shows it, and starts the screen that show() asks for. */
    private ActivityController<VAMPPlayerActivity> showAd(int ms) throws Exception {
        showOnReceive = true;
        load(vast(media("video/mp4", "width=\"480\" height=\"320\"", "/video.mp4")), null);
        String path = AdCache.getCachePath(server.url("/video.mp4"), "vamp");
        // The cached file must be the full 4096-byte video; its path is the one the shadow player
        // needs info for.
        assertEquals(4096, new File(path).length());
        // The shadow player then reports ms as the video's duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
        // Keeps the media player the screen creates, so tests can read its position and playing
        // state.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> video = mediaPlayer);
        // Waits for the end card as well, so the screen starts with both files cached.
        waitFor(() -> AdCache.contains(server.url("/endcard.png"), "vamp"));

        Intent intent = startedPlayer();
        assertEquals(VAMPPlayerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<VAMPPlayerActivity> screen = Robolectric.buildActivity(VAMPPlayerActivity.class, intent).setup();
        // Tracking requests go out at once, so they reach the server in the order they are made.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return screen;
    }

    private List<String> hits() {
        List<String> hits = new ArrayList<>();
        for (StandInServer.Request r : server.requests()) {
            // Only tracking paths are kept, in the order the server received them.
            if (r.path.startsWith("/t/")) hits.add(r.path);
        }
        return hits;
    }

    private static void play(int ms) {
        // Advances the main looper's clock by ms and runs whatever falls due; this is how playback
        // time passes in these tests.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void loadShowPlayCompleteAndCloseReachTheAppInOrderWithTheTrackingInOrder() throws Exception {
        VAMPPlayerActivity screen = showAd(4000).get();
        // A 4000 ms video played for 5000 ms leaves a second of slack for completion.
        play(5000);
        waitFor(() -> events.contains("complete"));
        ImageView close = screen.getWindow().getDecorView().findViewWithTag("close_button");
        assertEquals(View.VISIBLE, close.getVisibility());
        assertNotNull(close.getDrawable());
        close.performClick();
        waitFor(() -> events.size() == 4);

        assertEquals(Arrays.asList("receive:true", "play", "complete", "close:false"), events);
        assertFalse(player.isReady());
        // No pause or resume appears because the screen was never paused.
        assertEquals(Arrays.asList("/t/imp", "/t/start", "/t/firstQuartile", "/t/progress", "/t/midpoint",
                "/t/thirdQuartile", "/t/complete"), hits());
    }

    @Test
    public void theAppLoadsItsNextAdFromInsideOnCloseAndOnFail() throws Exception {
        // Set before showing, so closing this ad loads the next one from inside onClose.
        nextAd = vast(media("video/mp4", "width=\"480\" height=\"320\"", "/video.mp4"));
        View root = showAd(4000).get().getWindow().getDecorView();
        play(5000);
        waitFor(() -> events.contains("complete"));
        root.findViewWithTag("close_button").performClick();
        waitFor(() -> events.size() == 5);
        // The fifth event is the follow-up's receive with no show result, because loadNext cleared
        // showOnReceive.
        assertEquals(Arrays.asList("receive:true", "play", "complete", "close:false", "receive"), events);
        assertTrue(player.isReady());

        nextAd = vast(media("video/mp4", "width=\"480\" height=\"320\"", "/video.mp4"));
        // An empty VAST fails with NO_AD, and onFail then loads nextAd, adding two events in all.
        load("<VAST version=\"3.0\"></VAST>", null);
        waitFor(() -> events.size() == 7);
        assertEquals(Arrays.asList("fail:NO_AD", "receive"), events.subList(5, 7));
        assertTrue(player.isReady());
    }

    @Test
    public void anAdSentToTheBackgroundMidVideoGoesOnWhereItStoppedAndCompletesOnlyAtItsEnd() throws Exception {
        // An 8000 ms video, so midpoint is due at 4000 ms and is still ahead when the screen
        // pauses at 2500.
        ActivityController<VAMPPlayerActivity> screen = showAd(8000);
        play(2500);
        screen.pause();
        int stopped = video.getCurrentPosition();
        assertEquals(2500, stopped, 250);
        screen.resume();
        play(300);
        // Playback resumes where it stopped: 300 ms more looper time adds about 300 ms to the
        // position instead of restarting from 0.
        assertEquals(stopped + 300, video.getCurrentPosition(), 50);
        assertFalse(events.contains("complete"));
        assertTrue(hits().containsAll(Arrays.asList("/t/pause", "/t/resume")));
        // 2500 plus 300 is 2800 ms, still short of the 4000 ms midpoint.
        assertFalse(hits().contains("/t/midpoint"));

        // 6000 ms more passes the 8000 ms end. The complete tracking URL must be hit exactly once,
        // even though the screen was paused and resumed.
        play(6000);
        waitFor(() -> events.contains("complete"));
        assertEquals(1, Collections.frequency(hits(), "/t/complete"));
    }

    @Test
    public void theReplayControlOnTheEndCardPlaysTheVideoAgainFromItsStart() throws Exception {
        View root = showAd(4000).get().getWindow().getDecorView();
        play(5000);
        waitFor(() -> events.contains("complete"));
        View replay = root.findViewWithTag("replay_button");
        assertTrue(replay.isShown());

        // A tap where the control shows, through the end card over it.
        int[] at = new int[2];
        replay.getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Each event is placed at the control's centre, computed from its window location and
            // size, and recycled after dispatch.
            MotionEvent event = MotionEvent.obtain(0, 0, action, at[0] + replay.getWidth() / 2f, at[1] + replay.getHeight() / 2f, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
        }
        play(500);
        // 500 ms into the replay, the control is hidden, the close button is invisible and the
        // video plays at about 500 ms.
        assertFalse(replay.isShown());
        assertEquals(View.INVISIBLE, root.findViewWithTag("close_button").getVisibility());
        assertTrue(video.isPlaying());
        assertEquals(500, video.getCurrentPosition(), 50);

        play(4000);
        // 4000 ms more finishes the replay, so start and complete are each tracked twice in all.
        waitFor(() -> Collections.frequency(hits(), "/t/complete") == 2);
        assertEquals(2, Collections.frequency(hits(), "/t/start"));
    }


    @Test
    public void aWrapperIsFollowedWithItsSoundHeaderInAnyCaseAndACachedVideoIsNotFetchedAgain() throws Exception {
        String inline = withServer(vast(media("video/mp4", "width=\"480\" height=\"320\"", "/video.mp4")));
        // The wrapped document arrives with a lower-case sound header set to 0, and the session
        // must then have sound disabled.
        server.route("/wrapped", r -> new StandInServer.Response(200, "text/xml", inline).header("x-advideo-soundenabled", "0"));
        load("<VAST version=\"3.0\"><Ad><Wrapper><Impression>URL/t/wimp</Impression><VASTAdTagURI>URL/wrapped</VASTAdTagURI></Wrapper></Ad></VAST>", null);
        assertEquals("receive", events.get(0));
        assertTrue(player.show());
        AdSession session = (AdSession) startedPlayer().getSerializableExtra(SESSION);
        assertFalse(session.getSettings().isSoundEnabled());
        assertEquals(server.url("/video.mp4"), session.getAd().getMediaUrl());
        // Impressions from both levels are kept, the wrapper's first.
        assertEquals("[URL/t/wimp, URL/t/imp]", session.getAd().getImpressions().toString().replace(server.url("/"), "URL/"));
        player.destroy();

        // Turning the server URL back into URL/ lets load rewrite it again. The video is already
        // cached, so only one fetch of it is logged across both loads.
        load(inline.replace(server.url("/"), "URL/"), null);
        assertEquals(Arrays.asList("receive", "receive"), events);
        assertEquals(1, server.requests("/video.mp4").size());
    }

    @Test
    public void theMp4Or3gppFileNearestTheScreenIsChosenAndOneWithoutBitrateKeepsItsSize() throws Exception {
        // Of three media files, only the 480x320 mp4 is fetched; the webm and the 320x180 mp4 are
        // never requested.
        load(vast(media("video/webm", "bitrate=\"500\" width=\"480\" height=\"320\"", "/video.webm")
                + media("video/mp4", "bitrate=\"500\" width=\"320\" height=\"180\"", "/small.mp4")
                + media("video/mp4", "width=\"480\" height=\"320\"", "/video.mp4")), null);
        assertEquals(1, server.requests("/video.mp4").size());
        assertEquals(0, server.requests("/small.mp4").size() + server.requests("/video.webm").size());
    }

    @Test
    public void failuresReachOnFailAndThePlayerCanLoadAgain() throws Exception {
        // Four failures in turn: an empty VAST, cut-off XML, no document at all, and a media file
        // the server does not have.
        load("<VAST version=\"3.0\"></VAST>", null);
        load("<VAST version=\"3.0\"><Ad>", null);
        load(null, null);
        load(vast(media("video/mp4", "width=\"480\" height=\"320\"", "/missing.mp4")), null);
        assertEquals(Arrays.asList("fail:NO_AD", "fail:SERVER_ERROR", "fail:SERVER_ERROR", "fail:CACHE_SERVICE_ERROR"), events);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a load gives NEED_CONNECTION. With network-state permission
        // denied, it gives SETTING_ERROR.
        shadowOf(cm).setActiveNetworkInfo(null);
        load(vast(""), null);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        load(vast(""), null);
        assertEquals(Arrays.asList("fail:NEED_CONNECTION", "fail:SETTING_ERROR"), events.subList(4, 6));
        // show() on the last, failed player returns false.
        assertFalse(player.show());
    }

    @Test
    public void afterDestroyNoEventReachesTheApp() throws Exception {
        load(vast(media("video/mp4", "width=\"480\" height=\"320\"", "/video.mp4")), null);
        assertTrue(player.show());
        // The identifier the player put in the intent lets the test send broadcasts as the screen
        // would.
        long id = startedPlayer().getLongExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier", 0);
        jp.obnotia.vamp.player.cache.AdBroadcastReceiver.sendAction(activity, id, "jp.obnotia.vamp.player.action.play");
        waitFor(() -> events.size() == 2);
        player.destroy();
        // After destroy, a completed broadcast must not reach the app; the sleep and idle give it
        // time to arrive if it were delivered.
        jp.obnotia.vamp.player.cache.AdBroadcastReceiver.sendAction(activity, id, "jp.obnotia.vamp.player.action.completed");
        Thread.sleep(100);
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("receive", "play"), events);
    }

    @Test
    public void inQaModeTheDownloadStartIsLoggedWithTheAppsParameters() throws Exception {
        VAMPPlayer qa = new VAMPPlayer(activity);
        HashMap<String, String> params = new HashMap<>();
        params.put("spot", "42");
        qa.setQATestMode("QATAG", params, true);
        qa.loadVAST(withServer(vast(media("video/mp4", "width=\"480\" height=\"320\"", "/video.mp4"))), null);
        waitFor(qa::isReady);
        // The first log line under the tag starts with the QA prefix, carries the parameters as
        // JSON and names the video, at debug level.
        String line = ShadowLog.getLogsForTag("QATAG").get(0).msg;
        assertTrue(line, line.startsWith("[QA][MOVIE]{") && line.contains("\"spot\":\"42\"") && line.contains("video.mp4"));
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("QATAG").get(0).type);
    }
}

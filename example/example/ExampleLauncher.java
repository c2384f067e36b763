/*
 * Drives the SDK and the bundled ad libraries end to end as one Robolectric test, acting as the
 * host game. setUp makes a fresh StandInServer and a resumed GameActivity. run makes a
 * GalveraSite, runs the three SDK steps, and stops the site before the three ad steps, which use
 * only the server. Each step triggers an activity start, pops the recorded intent from the game's
 * shadow, and builds that activity. It then waits with await or idleFor while the main looper is
 * pumped, prints a line and saves a PNG through snap. Every media source is registered with
 * ShadowMediaPlayer.addMediaInfo before a player opens it.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.session.AudioTrackStore;
import com.galvera.Galvera.session.AudioTrackStoreProvider;
import com.galvera.Galvera.session.AudioTrackType;
import com.galvera.Galvera.session.SessionListener;
import com.galvera.Galvera.session.SessionTest;
import com.galvera.Galvera.view.GalveraActivity;
import com.galvera.Galvera.view.videoplayer.EditorPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.VideoPlayerActivity;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.galvera.Galvera.view.splash.SplashScreenView;
import com.vungle.publisher.VungleInitListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.obnotia.vamp.VAMPAd;
import jp.obnotia.vamp.extra.Vungle;
import jp.obnotia.vamp.extra.VungleEventListener;
import jp.obnotia.vamp.mediation.adnw.TapjoyMediation;
import jp.obnotia.vamp.player.VAMPPlayer;
import jp.obnotia.vamp.player.VAMPPlayerActivity;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerListener;
import jp.obnotia.vamp.player.cache.AdCache;
import net.nend.android.NendAdNative;
import net.nend.android.NendAdNativeViewBinder;
import net.nend.android.internal.ui.nativead.AdViewHolder;
import net.nend.android.internal.ui.nativead.BinderViewHolder;
import net.nend.android.internal.ui.nativead.NativeAdRenderer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.GalveraSite;
import standin.StandInServer;

/**
 * The example: plays the host game's part, under Robolectric, against the stand-ins of stubs/.
 * Run it with the README's start command; it prints what comes back and saves a PNG of each
 * screen into target/example/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleLauncher {

    /** The game's own activity. */
    public static class GameActivity extends Activity {
    }

    /** The game's host class, which the SDK calls through GalveraNativeBridge. */
    public static class GameHost {
        /**
         * GalveraNativeBridge finds a host method by name, by being static and by argument count.
         * AppContext.send always passes two arguments: the event's name and arg, which is null for
         * send(event). If this method loses public static or its two parameters, events are
         * silently dropped.
         */
        public static void onGalveraEvent(String event, Object arg) {
            print("game host: SDK event " + event + (arg == null ? "" : " " + arg));
        }
    }

    /**
     * Made fresh for each test in setUp and stopped in tearDown. It serves the ad files and
     * records requests, which nativeAd and videoAd count.
     */
    private StandInServer server;
    /**
     * Made in run rather than setUp, and stopped in run's finally block, so only the three SDK
     * steps can use it.
     */
    private GalveraSite site;
    /**
     * Galvera.start stores this activity in AppContext, so showEditor and showVideo start their
     * screens from it. That is why its shadow holds each next started intent.
     */
    private Activity game;

    /**
     * setup() drives the activity through create, start and resume before any step runs.
     */
    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /**
     * Runs even when run throws, so the server is always stopped.
     */
    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void run() throws Exception {
        // The finally block stops the site even when an SDK step throws. In that case the
        // exception still propagates, and the ad steps after it never run.
        site = new GalveraSite("example-client", "example-secret");
        try {
            // Must come first: it registers the host and sets AppContext's activity, and editor
            // and watchPlayer read that activity through Galvera.
            galveraScreen();
            editor();
            watchPlayer();
        } finally {
            site.stop();
        }
        // The ad steps need no SDK state, only the server.
        nativeAd();
        videoAd();
        adNetworks();
    }

    /** Step 1: the game starts the game-video SDK, which opens the Galvera screen with its splash. */
    private void galveraScreen() throws Exception {
        // Registered before start so the device is READY and any event sent during start reaches
        // GameHost.
        GalveraNativeBridge.registerHost(GameHost.class);
        // start copies site.settings() into AppConfig and launches the HOME screen. Under
        // Robolectric that launch is only recorded on the game's shadow, not run.
        Galvera.start(game, site.settings(), "example-client", "example-secret", "x-game://auth");
        // getNextStartedActivity removes the intent from the shadow's queue. If nothing was
        // started it is null, and the next line fails.
        Intent intent = shadowOf(game).getNextStartedActivity();
        print("galvera: started, opening " + intent.getComponent().getShortClassName());
        // Built from the recorded intent so the screen sees the same component and extras the SDK
        // asked for.
        GalveraActivity screen = Robolectric.buildActivity(GalveraActivity.class, intent).setup().get();
        snap(screen, "galvera-screen");
        // find only matches views whose isShown is true, so true here means the splash is actually
        // visible.
        print("galvera: screen open, splash shown: " + (find(screen.getWindow().getDecorView(), SplashScreenView.class) != null));
    }

    /** Step 2: the game's recorder writes a short screen mp4 into the session, then the editor opens on it. */
    private void editor() throws Exception {
        // The shared session store, the same one Galvera.canShowSharing checks for a playable
        // item.
        AudioTrackStore session = AudioTrackStoreProvider.getStore();
        // Only the start and stop callbacks print, so the output shows the recorder's two
        // transitions in order.
        session.addListener(new SessionListener() {
            public void onUpdate(AudioTrackStore store) {
            }

            public void onClean(AudioTrackStore store) {
            }

            public void onClose(AudioTrackStore store) {
            }

            public void onRecordingStarted(AudioTrackStore store) {
                print("recorder: recording started");
            }

            public void onRecordingStopped(AudioTrackStore store) {
                print("recorder: recording stopped");
            }
        });
        // Marked started before the screen track file is written at the store's path.
        session.onRecordingStarted();
        String path = session.getItemPath(AudioTrackType.SCREEN);
        Movie movie = new Movie();
        movie.addTrack(new SessionTest.BlankVideo(480, 320, 12));
        try (FileOutputStream out = new FileOutputStream(path)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
        // Both calls end the recording; the listener's stop callback receives a null argument
        // here.
        session.stopRecording();
        session.onRecordingStopped(null);
        print("recorder: screen track " + path + " (" + new File(path).length() + " bytes)");
        // ShadowMediaPlayer has no decoder and only knows sources registered like this: 12000 ms,
        // no preparation delay. The key is the path string, so it must equal exactly what the
        // editor's player opens.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(12000, 0));
        // Starts VideoPlayerActivity from the game with no videoId extra, which showVideo adds.
        Galvera.showEditor();
        Activity screen = Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        EditorPlayerView editor = find(screen.getWindow().getDecorView(), EditorPlayerView.class);
        // Polls until the player reports PREPARED, pumping the main looper between checks, or
        // fails after 10 s.
        await(() -> editor.getState() == GalveraGenericVideoPlayerView.PlayerState.PREPARED);
        print("editor: " + editor.getState() + ", " + editor.getDuration() + " ms, overlays shown: " + shownOverlays(editor));
        snap(screen, "editor");
    }

    /** Step 3: one video of the stand-in API in the watch player. */
    private void watchPlayer() throws Exception {
        site.media("7-hd.mp4", "video/mp4", new byte[1024])
                .media("avatar.png", "image/png", png(Color.rgb(200, 60, 60), 64, 64))
                .media("7-m.png", "image/png", png(Color.rgb(60, 120, 200), 160, 90));
        // avatar_url is a full server URL, while thumbs and video_paths give bare media names.
        site.video(new JSONObject().put("id", 7).put("comments_count", 2).put("likes_count", 5)
                .put("user", new JSONObject().put("id", "3").put("username", "speedrunner").put("avatar_url", site.server.url("/media/avatar.png")))
                .put("description", "A clean run").put("thumbs", new JSONObject().put("medium", "7-m.png"))
                .put("video_paths", new JSONObject().put("high", "7-hd.mp4")));
        // Registered under the same URL string the site serves the file from:
        // site.server.url("/media/7-hd.mp4"), with 30000 ms length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(site.server.url("/media/7-hd.mp4")), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Adds the extra "videoId" = 7 as a long to the player intent.
        Galvera.showVideo(7);
        Activity screen = Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        GalveraGenericVideoPlayerView player = find(screen.getWindow().getDecorView(), GalveraGenericVideoPlayerView.class);
        await(() -> player.getState() == GalveraGenericVideoPlayerView.PlayerState.STARTED);
        // Lets posted UI work run for about 600 ms of wall time after playback starts, before the
        // state is read and the screen saved.
        idleFor(600);
        print("watch player: video 7 " + player.getState() + " at " + player.getCurrentPosition() + " of " + player.getDuration()
                + " ms, overlays shown: " + shownOverlays(player));
        snap(screen, "watch-player");
    }

    /** The names of the player's overlays that are visible. */
    static List<String> shownOverlays(GalveraGenericVideoPlayerView player) {
        // Names are added in the array's order, so the printed list always follows that order, not
        // the view tree's.
        List<String> names = new ArrayList<>();
        for (String name : new String[]{"processing", "editorbuttons", "editor-playback-buttons", "trimmer", "loadingspinner",
                "errorindicator", "facecam", "microphone", "timeline", "bottombar", "header", "endscreen", "playpausebutton"}) {
            // getOverlay can return null for a name this player lacks, so it is checked before
            // getView is called.
            if (player.getOverlay(name) != null && player.getOverlay(name).getView().getVisibility() == View.VISIBLE) names.add(name);
        }
        return names;
    }

    /** Step 5: one native ad from the stand-in ad server, in the game's own layout. */
    private void nativeAd() throws Exception {
        server.file("/nend/ad.png", "image/png", png(Color.rgb(30, 120, 200), 300, 150))
                .file("/nend/logo.png", "image/png", png(Color.rgb(240, 160, 20), 48, 48))
                .route("/nend/report/", r -> new StandInServer.Response(200, "text/plain", "ok"));
        NendAdNative ad = new NendAdNative("A native ad", "Rendered into the game's own views", "Example Shop",
                "shop.example", "Install", server.url("/nend/ad.png"), server.url("/nend/logo.png"),
                server.url("/nend/click"), server.url("/nend/report/click"), server.url("/nend/report/impression"),
                server.url("/nend/info"));
        // Black text on a white background so the bound texts show up in the saved PNG.
        LinearLayout layout = new LinearLayout(game);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        for (int id = 1; id <= 8; id++) {
            View child = id <= 2 ? new ImageView(game) : new TextView(game);
            child.setId(id);
            if (child instanceof TextView) ((TextView) child).setTextColor(Color.BLACK);
            layout.addView(child);
        }
        // Made the game's content so snap(game, ...) draws the bound ad.
        game.setContentView(layout);
        NendAdNativeViewBinder binder = new NendAdNativeViewBinder(1, 2, 3, 4, 5, 6, 7, 8, "PR");
        new NativeAdRenderer().bindAd(new AdViewHolder(new BinderViewHolder(layout, binder)), ad);
        // Both image URLs have a cache entry only after their downloads finish; await pumps the
        // main looper so those callbacks can run.
        await(() -> ad.getCache(server.url("/nend/ad.png")) != null && ad.getCache(server.url("/nend/logo.png")) != null);
        await(() -> !server.requests("/nend/report/impression").isEmpty());
        print("native ad: texts bound, images loaded, impression reported: " + ad.isSentImpression());
        snap(game, "native-ad");
    }

    /** Step 4: a VAST ad from the stand-in ad server, loaded with VAMPPlayer and shown full screen. */
    private void videoAd() throws Exception {
        // The shadow application grants these permissions, so permission checks made by the player
        // code pass.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        server.file("/vamp/video.mp4", "video/mp4", new byte[4096])
                .file("/vamp/endcard.png", "image/png", png(Color.rgb(40, 160, 90), 480, 320))
                .route("/vamp/t/", r -> new StandInServer.Response(200, "image/gif", ""));
        String vast = "<VAST version=\"3.0\"><Ad id=\"1\"><InLine><AdSystem>example</AdSystem><Impression>URL/t/imp</Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:04</Duration><TrackingEvents>"
                + "<Tracking event=\"start\">URL/t/start</Tracking><Tracking event=\"complete\">URL/t/complete</Tracking>"
                + "</TrackingEvents><VideoClicks><ClickThrough>URL/lp</ClickThrough></VideoClicks><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"480\" height=\"320\">URL/video.mp4</MediaFile>"
                + "</MediaFiles></Linear></Creative><Creative><CompanionAds><Companion width=\"480\" height=\"320\">"
                + "<StaticResource creativeType=\"image/png\">URL/endcard.png</StaticResource></Companion></CompanionAds>"
                + "</Creative></Creatives></InLine></Ad></VAST>";
        // Filled by the listener below. The awaits read it on this thread, and the callbacks run
        // between polls while await idles the main looper.
        List<String> events = new ArrayList<>();
        VAMPPlayer player = new VAMPPlayer(game);
        player.setPlayerListener(new VAMPPlayerListener() {
            public void onReceive(Map result) {
                events.add("receive");
            }

            public void onPlay(Map result) {
                events.add("play");
            }

            public void onFail(Map result, VAMPPlayerError error) {
                events.add("fail " + error);
            }

            public void onComplete(Map result) {
                events.add("complete");
            }

            public void onClose(Map result, boolean cancelled) {
                events.add("close");
            }
        });
        player.loadVAST(vast.replace("URL/", server.url("/vamp/")), null);
        // Waits for the first callback, which is either "receive" or a "fail ..." entry.
        await(() -> !events.isEmpty());
        // Only computes where the video is cached under the "vamp" key; printing it does not show
        // the file exists.
        String video = AdCache.getCachePath(server.url("/vamp/video.mp4"), "vamp");
        print("video ad: " + events + ", video cached at " + video);
        await(() -> AdCache.contains(server.url("/vamp/endcard.png"), "vamp"));
        // Registered under the cache path, not the server URL, so the full screen player must open
        // the cached copy.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(4000, 0));
        player.show();
        // Runs what show posted to the main looper, so the player activity's start is recorded
        // before it is popped below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(game).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(VAMPPlayerActivity.class, intent).setup().get();
        idleFor(300);
        snap(screen, "video-ad-playing");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> events.contains("complete"));
        snap(screen, "video-ad-end-card");
        // A missing view with tag "close_button" makes this throw.
        screen.getWindow().getDecorView().findViewWithTag("close_button").performClick();
        await(() -> events.contains("close"));
        // Each count is the number of recorded requests to that exact path, taken after the close.
        print("video ad: " + events + "; tracking hits " + server.requests("/vamp/t/imp").size() + " impression, "
                + server.requests("/vamp/t/complete").size() + " complete");
        player.destroy();
    }

    /** Step 4: the Vungle wrapper and the Tapjoy adapter over their stand-ins. */
    private void adNetworks() throws Exception {
        // The wrapper is a shared instance; clearAndSetEventListeners removes earlier listeners so
        // only this one prints.
        Vungle vungle = Vungle.getInstance();
        vungle.clearAndSetEventListeners(new VungleEventListener() {
            public void onAdAvailabilityUpdate(String placement, boolean available) {
                print("vungle: " + placement + " available " + available);
            }

            public void onAdStart(String placement) {
                print("vungle: " + placement + " started");
            }

            public void onAdEnd(String placement, boolean successfulView, boolean callToActionClicked) {
                print("vungle: " + placement + " ended, viewed " + successfulView);
            }

            public void onUnableToPlayAd(String placement, String reason) {
                print("vungle: " + placement + " unable to play: " + reason);
            }
        });
        // A one-element array because the anonymous listener can only capture effectively final
        // locals, yet it must set a flag that await reads.
        boolean[] initialized = new boolean[1];
        vungle.init(game, "example-app", new String[]{"REWARDED"}, new VungleInitListener() {
            public void onSuccess() {
                initialized[0] = true;
            }

            public void onFailure(Throwable error) {
                print("vungle: init failed " + error);
            }
        });
        // Each await here fails with "timed out" after 10 s if init never succeeds or the
        // placement never becomes playable.
        await(() -> initialized[0]);
        vungle.loadAd("REWARDED");
        await(() -> vungle.isAdPlayable("REWARDED"));
        vungle.playAd("REWARDED", vungle.getGlobalAdConfig());
        // Gives the ad's start callbacks posted to the main looper about 300 ms of wall time to
        // run.
        idleFor(300);

        TapjoyMediation tapjoy = new TapjoyMediation();
        // The lambda implements the listener's (int, VAMPAd) callback and prints each event
        // number.
        tapjoy.init(game, "example-key", false, (int event, VAMPAd ad) -> print("tapjoy: event " + event));
        tapjoy.setAdParams("{\"placement\":\"video\"}");
        tapjoy.load();
        print("tapjoy: ready " + tapjoy.isReady());
        tapjoy.show();
    }

    /** The first view of the given class in the tree, or null. */
    static <T> T find(View view, Class<T> type) {
        // Depth-first and pre-order: a view is tested before its children. A match needs isShown,
        // so any hidden ancestor excludes it, but children of a non-matching view are still
        // searched.
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void print(String line) {
        System.out.println("[example] " + line);
    }

    /**
     * The condition is checked before the first idle, so an already-true condition returns at
     * once. Otherwise it idles the main looper and sleeps 20 ms per round until 10000 ms of wall
     * time pass, then throws IllegalStateException.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Uses wall time only; the looper clock is not advanced. Pending main-looper tasks run every
     * 20 ms, and millis of 0 or less returns at once.
     */
    static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * A solid-colour image of the given size. The quality 100 is ignored because PNG is lossless.
     */
    static byte[] png(int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Saves a PNG of the activity's screen into target/example/. */
    static void snap(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measured and laid out at exactly 480 by 800 before drawing, so every saved image has the
        // same size whatever the shadow display reports.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/example/" + name + ".png");
        // Creates target/example under the working directory; if that fails, the FileOutputStream
        // below throws.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("screen saved: " + file.getPath());
    }
}

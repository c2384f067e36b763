/*
 * Robolectric tests that drive the video watch screen end to end against the test site held by the
 * base case. The helpers `media` and `video` publish a video's JSON and media, `watch` opens it
 * through `Galvera.showVideo`, and tests then click or touch overlay views and read back view
 * state, media player shadows and the site's recorded events and requests. A create listener
 * collects every `ShadowMediaPlayer`, so a player can later be found by its data source. `play`
 * advances the main looper clock, which moves playback and runs posted work such as throttled
 * seeks and label updates. Each test calls `video` before `watch`, or expects the error state.
 */
package com.galvera.Galvera.view.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.GalveraTestCase;
import com.galvera.Galvera.R;
import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.view.GalveraActivity;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The watch player that Galvera.showVideo opens, on videos of the stand-in site. The overlays are
 * instrumented so that their clock (throttled seeks and labels) is the looper's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.galvera.Galvera.view.videoplayer.editor")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchPlayerTest extends GalveraTestCase {
    /**
     * Duration in milliseconds given to every registered media file, so `play(LENGTH)` from the
     * start reaches the end; at 20500 ms the labels are expected to read "00:20" and "-00:39"
     * (39500 ms left), so the half second is dropped on both sides.
     */
    private static final int LENGTH = 60000;
    /**
     * Filled by the create listener in creation order, which lets `opened` pick the latest player
     * for a file.
     */
    private final List<ShadowMediaPlayer> created = new ArrayList<>();
    private GalveraGenericVideoPlayerView player;

    @Before
    public void loggedOut() {
        // Starts logged out, so the like test has to pass through the login screen before the like
        // is sent.
        AccountManager.logout();
        // Registered before any player is built so that every `MediaPlayer`, including the
        // face-cam and commentary ones, is recorded.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> created.add(shadow));
    }

    /** Serves a one-colour PNG, or makes a media file playable; gives its URL. */
    private String media(String name, int colour) {
        // Built the same way as in `file`, so the data source a player reports equals the one
        // tests compare against.
        String url = site.server.url("/media/" + name);
        if (name.endsWith(".png")) {
            // A 4x4 image of a single colour; tests read pixel (1, 1) to tell avatar (red) and
            // thumbnail (blue) apart.
            Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colour);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            site.media(name, "image/png", png.toByteArray());
        } else {
            // Non-PNG names are not served over HTTP; they are only registered with
            // `ShadowMediaPlayer` as 60000 ms long with no preparation delay, so a player given
            // exactly this URL prepares and plays, and the colour argument is ignored.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
        return url;
    }

    /** A video on the site: its HD and SD files, a commentary track, a game, and a face-cam clip if asked. */
    private void video(long id, boolean faceCam) throws Exception {
        // The avatar, icon and commentary carry full URLs from `media`, while thumbnails and video
        // paths carry bare file names that the app resolves against the site; id 42 yields
        // "42-hd.mp4", "42-sd.mp4" and so on.
        JSONObject json = new JSONObject().put("id", id).put("comments_count", 3).put("likes_count", 7)
                .put("app", new JSONObject().put("package_name", "com.example.game").put("icon", new JSONObject().put("url", media("icon.png", Color.GREEN))))
                .put("user", new JSONObject().put("id", "5").put("username", "ann").put("avatar_url", media("ann.png", Color.RED)))
                .put("description", "Run " + id).put("url", media(id + "-voice.m4a", 0)).put("facecam_origin", "BottomRight")
                .put("thumbs", new JSONObject().put("medium", id + "-m.png"))
                .put("video_paths", new JSONObject().put("medium", id + "-sd.mp4").put("high", id + "-hd.mp4"));
        media(id + "-m.png", Color.BLUE);
        media(id + "-sd.mp4", 0);
        media(id + "-hd.mp4", 0);
        // Only asked-for videos get a face-cam path; 43 and 44 lack one, which the end screen test
        // relies on when it expects no face-cam view.
        if (faceCam) json.put("facecam_paths", new JSONObject().put("low", id + "-cam.mp4"));
        if (faceCam) media(id + "-cam.mp4", 0);
        site.video(json);
    }

    /** Opens the video through the Galvera entry and waits until it is in the state. */
    private void watch(long id, PlayerState state) {
        Galvera.showVideo(id);
        // The entry starts the screen from the game activity, so the intent is taken from its
        // shadow and built here; `setup` runs create, start and resume.
        Intent intent = shadowOf(game).getNextStartedActivity();
        VideoPlayerActivity screen = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // The player view is expected as the first child of the content frame.
        player = (GalveraGenericVideoPlayerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // Preparation and the site request complete asynchronously, so the state is polled rather
        // than read once.
        await(() -> player.getState() == state);
    }

    private void watch(long id) {
        watch(id, PlayerState.STARTED);
    }

    private static void play(long ms) {
        // Advances the paused main looper by the given time, running due tasks; shadow player
        // positions follow the same clock, so this also moves playback forward by `ms` while
        // playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private <T extends View> T find(String overlay, int id) {
        // Gives null when the overlay lacks the id, which the end screen test uses to see that a
        // face-cam player is absent.
        return player.getOverlay(overlay).getView().findViewById(id);
    }

    private void assertShown(boolean shown, String... overlays) {
        // The overlay name is the assertion message, so a failure says which overlay was wrong.
        for (String name : overlays) assertEquals(name, shown, player.getOverlay(name).getView().getVisibility() == View.VISIBLE);
    }

    private static DataSource source(GalveraGenericVideoPlayerView p) {
        // The data source the shadow of the view's current `MediaPlayer` was given, compared with
        // `file(...)` to see which file plays.
        return shadowOf(p.getMediaPlayer()).getDataSource();
    }

    private DataSource file(String name) {
        return DataSource.toDataSource(site.server.url("/media/" + name));
    }

    /** The last media player opened on the file. */
    private ShadowMediaPlayer opened(String name) {
        ShadowMediaPlayer found = null;
        // Later matches overwrite earlier ones, so the most recently created player wins; null
        // when none used the file.
        for (ShadowMediaPlayer p : created) if (file(name).equals(p.getDataSource())) found = p;
        return found;
    }

    private static int icon(Drawable drawable) {
        // Icons are compared by the resource id the drawable was created from, not by pixels.
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** The analytics events the site got, as "name data". */
    private Set<String> events(int count) throws Exception {
        // Waits for at least `count` events; the result is a set, so order and repeats are
        // ignored, and events without data print as "null" through `opt`.
        await(() -> site.events.size() >= count);
        Set<String> seen = new HashSet<>();
        for (JSONObject event : site.events) seen.add(event.getString("eventType") + " " + event.opt("data"));
        return seen;
    }

    /** The page of the Galvera screen the game was last asked to open. */
    private String screenPage() {
        // `openScreen` from the base case gives the screen the game last started; its page is the
        // last URL loaded into the first `WebView` found.
        GalveraActivity screen = openScreen();
        return shadowOf(webView(screen.getWindow().getDecorView())).getLastLoadedUrl();
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        // Depth-first search; the `instanceof` check in the loop condition makes leaf views end
        // the loop at once and fall through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private void installGame() {
        // Until this runs the install button sends the store intent; afterwards the package
        // manager has the package and a launcher entry, so the button is expected to start
        // `com.example.game.Main` instead.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        shadowOf(game.getPackageManager()).installPackage(info);
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = "com.example.game";
        main.activityInfo.name = "com.example.game.Main";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game"), main);
    }

    private static int pixel(View view, float fraction) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // A 12 dp inset on each side is taken as the slider track's ends, and `fraction` is mapped
        // onto the track between them: at density 1 and width 1000 px, fraction 0.2 samples x = 12
        // + 0.2 * 976 = 207.
        float left = 12 * view.getResources().getDisplayMetrics().density;
        return bitmap.getPixel((int) (left + fraction * (view.getWidth() - 2 * left)), view.getHeight() / 2);
    }

    private static void touch(View view, int action, float fraction) {
        float left = 12 * view.getResources().getDisplayMetrics().density;
        long now = SystemClock.uptimeMillis();
        // Uses the same mapping as `pixel`, so touch fractions and sampled fractions refer to the
        // same track position, at half height.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, left + fraction * (view.getWidth() - 2 * left), view.getHeight() / 2f, 0));
    }

    @Test
    public void theGalveraEntryPlaysTheVideoWithPlayPauseAndTheSeekBar() throws Exception {
        video(42, false);
        watch(42);
        // HD is the file chosen when playback starts.
        assertEquals(file("42-hd.mp4"), source(player));
        assertShown(true, "playpausebutton", "timeline", "header", "bottombar");
        assertShown(false, "endscreen", "loadingspinner", "errorindicator");
        View playButton = find("playpausebutton", R.id.galveraControlPlayButton);
        View pauseButton = find("playpausebutton", R.id.galveraControlPauseButton);
        assertEquals(View.GONE, playButton.getVisibility());
        assertEquals(View.VISIBLE, pauseButton.getVisibility());

        // After 20.5 s about 0.34 of the track is played and 50% is buffered, so 0.2 falls in the
        // played part, 0.45 in the buffered part and 0.75 beyond both, and the three colours must
        // differ.
        play(20500);
        player.onBufferingUpdate(player.getMediaPlayer(), 50);
        View slider = find("timeline", R.id.videoRangeSlider);
        int played = pixel(slider, 0.2f), buffered = pixel(slider, 0.45f), rest = pixel(slider, 0.75f);
        assertNotEquals(played, buffered);
        assertNotEquals(buffered, rest);
        assertNotEquals(played, rest);
        // Buffering start swaps the play/pause button for the spinner; buffering end removes the
        // spinner again.
        shadowOf(player.getMediaPlayer()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertShown(true, "loadingspinner");
        assertShown(false, "playpausebutton");
        shadowOf(player.getMediaPlayer()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertShown(false, "loadingspinner");

        pauseButton.performClick();
        assertEquals(PlayerState.PAUSED, player.getState());
        assertEquals(View.VISIBLE, playButton.getVisibility());
        assertEquals(View.GONE, pauseButton.getVisibility());
        // A second passes while paused, which must not move the position, so the labels still show
        // 20 s.
        play(1000);
        playButton.performClick();
        // Runs the work the click posted before the state and labels are read.
        play(0);
        assertEquals(PlayerState.STARTED, player.getState());
        assertEquals("00:20", ((TextView) find("timeline", R.id.videoTimeElapsedTextView)).getText().toString());
        assertEquals("-00:39", ((TextView) find("timeline", R.id.videoTimeLeftTextView)).getText().toString());
        assertEquals(Set.of("pauseButtonPressed null", "playButtonPressed null"), events(2));
        // One request per press reaches the player event endpoint.
        assertEquals(2, site.server.requests("/event/player").size());

        // Pressing the slider pauses; releasing at the middle resumes and seeks to 0.5 * 60000 =
        // 30000 ms, settled after a further 100 ms.
        touch(slider, MotionEvent.ACTION_DOWN, 0.5f);
        assertEquals(PlayerState.PAUSED, player.getState());
        touch(slider, MotionEvent.ACTION_UP, 0.5f);
        assertEquals(PlayerState.STARTED, player.getState());
        play(100);
        assertEquals(30000, player.getCurrentPosition(), 200);
        // Puts time between the previous seek and the next drag on the looper clock.
        play(200);
        touch(slider, MotionEvent.ACTION_DOWN, 0.25f); // a quick drag goes on where it is let go
        touch(slider, MotionEvent.ACTION_MOVE, 0.75f);
        touch(slider, MotionEvent.ACTION_UP, 0.75f);
        play(100);
        assertEquals(45000, player.getCurrentPosition(), 200);
        // A player error replaces the controls and header with the error indicator.
        shadowOf(player.getMediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertShown(true, "errorindicator");
        assertShown(false, "playpausebutton", "timeline", "header", "loadingspinner");
    }

    @Test
    public void aVideoTheSiteDoesNotKnowShowsTheErrorIndicator() {
        // No video 404 is registered on the site, so the screen ends in the error state without a
        // player file.
        watch(404, PlayerState.ERROR);
        assertShown(true, "errorindicator");
        assertShown(false, "playpausebutton", "timeline", "header", "loadingspinner");
    }

    @Test
    public void theHeaderShowsTheUploaderAndOpensTheStoreOrTheGameAndTheBarsOpenTheSite() throws Exception {
        video(42, false);
        watch(42);
        assertEquals("Run 42", ((TextView) find("header", R.id.videoDescription)).getText().toString());
        assertEquals("by ann", ((TextView) find("header", R.id.videoUploaderUsername)).getText().toString());
        ImageView avatar = find("header", R.id.userAvatarButton);
        // The avatar image arrives over the network after the screen is up, hence the wait.
        await(() -> avatar.getDrawable() instanceof BitmapDrawable);
        assertEquals(Color.RED, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(1, 1));

        Button install = find("header", R.id.installButton);
        assertEquals("Install", install.getText().toString());
        // Leaving for the store pauses playback first; since the game is not installed yet, the
        // intent is a market link for its package.
        install.performClick();
        assertEquals(PlayerState.PAUSED, player.getState());
        play(0);
        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.game"), store.getData());
        installGame();
        install.performClick();
        assertEquals("com.example.game.Main", shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        // Both install clicks, store and launch, are reported to the click endpoint.
        await(() -> site.server.requests("/event/click").size() == 2);

        avatar.performClick();
        // The avatar opens the uploader's page by user id (5), and both the comment and Galvera
        // buttons open the video's page.
        assertEquals(site.server.url("/users/5"), screenPage());
        find("bottombar", R.id.commentButtonBarButton).performClick();
        assertEquals(site.server.url("/videos/42"), screenPage());
        find("bottombar", R.id.galveraButtonBarButton).performClick();
        assertEquals(site.server.url("/videos/42"), screenPage());
        assertEquals(Set.of("appstoreButton null", "playgameButton null", "playerUserProfile {\"user_id\":5}", "playerComment null", "playerGalvera null"), events(5));
    }

    @Test
    public void likeAndUnlikeAfterLoginPutAndDeleteTheLikeWithTheCountAndIconFollowing() throws Exception {
        video(42, false);
        watch(42);
        Button like = find("bottombar", R.id.likeButtonBarButton);
        assertEquals("7", like.getText().toString());
        assertEquals(R.drawable.galvera_video_icon_like, icon(like.getCompoundDrawables()[0]));

        like.performClick();
        // Logged out, the count does not change; the tap opens the login screen instead.
        assertEquals("7", like.getText().toString());
        GalveraActivity login = openScreen();
        // Completing the login is simulated by handing the authorization redirect to the screen's
        // `WebViewClient`, which must claim it; the pending like is then sent, and the count and
        // active icon follow once the site answers.
        assertTrue(shadowOf(webView(login.getWindow().getDecorView())).getWebViewClient().shouldOverrideUrlLoading(webView(login.getWindow().getDecorView()),
                redirectOf(site.server.url("/oauth/authorize/done?username=ann&redirect_uri=x-game://auth"))));
        await(() -> "8".equals(like.getText().toString()));
        assertEquals(R.drawable.galvera_video_icon_like_active, icon(like.getCompoundDrawables()[0]));
        await(() -> site.users.get("ann").likes.contains(42L));

        like.performClick();
        // Unliking updates the count and icon straight away, while the site's list empties
        // asynchronously.
        assertEquals("7", like.getText().toString());
        assertEquals(R.drawable.galvera_video_icon_like, icon(like.getCompoundDrawables()[0]));
        await(() -> site.users.get("ann").likes.isEmpty());

        find("bottombar", R.id.shareButtonBarButton).performClick();
        assertEquals(site.server.url("/videos/42/share"), screenPage());
        assertEquals(Set.of("playerLike null", "playerUnlike null", "playerShare null"), events(3));
    }

    @Test
    public void theQualityButtonSwitchesBetweenHdAndSdWherePlaybackWas() throws Exception {
        video(42, false);
        watch(42);
        ImageButton quality = find("bottombar", R.id.videoQualityButtonBarButton);
        assertEquals(R.drawable.galvera_video_icon_hd_on, icon(quality.getDrawable()));
        play(3000);
        int position = player.getCurrentPosition();

        // Switching to SD keeps the position reached after 3 s and keeps playing.
        quality.performClick();
        assertEquals(file("42-sd.mp4"), source(player));
        assertEquals(R.drawable.galvera_video_icon_hd_off, icon(quality.getDrawable()));
        play(0);
        assertEquals(PlayerState.STARTED, player.getState());
        assertEquals(position, player.getCurrentPosition());

        // Switching while paused loads HD at the same position but leaves the player prepared
        // rather than started.
        player.pause();
        quality.performClick();
        assertEquals(file("42-hd.mp4"), source(player));
        assertEquals(R.drawable.galvera_video_icon_hd_on, icon(quality.getDrawable()));
        play(0);
        assertEquals(PlayerState.PREPARED, player.getState());
        assertEquals(position, player.getCurrentPosition());
    }

    @Test
    public void theFaceCamClipAndTheCommentaryFollowTheVideoUntilTapped() throws Exception {
        video(42, true);
        watch(42);
        GalveraGenericVideoPlayerView cam = find("facecam", R.id.galveraFaceCamVideoPlayer);
        assertEquals(file("42-cam.mp4"), source(cam));
        // The commentary has no view of its own, so its player is found by the file it was opened
        // on.
        ShadowMediaPlayer voice = opened("42-voice.m4a");
        assertEquals(PlayerState.STARTED, cam.getState());
        assertTrue(voice.isReallyPlaying());

        player.pause();
        assertEquals(PlayerState.PAUSED, cam.getState());
        assertEquals(ShadowMediaPlayer.State.PAUSED, voice.getState());
        player.seekTo(20000); // paused, the clip and the commentary still go along
        play(100);
        assertEquals(20000, cam.getCurrentPosition(), 100);
        assertEquals(20000, voice.getCurrentPositionRaw(), 100);
        player.play();
        player.seekTo(30000);
        play(400);
        // While playing, the clip and commentary stay within 250 ms of the main video after the
        // seek.
        assertEquals(player.getCurrentPosition(), cam.getCurrentPosition(), 250);
        assertEquals(player.getCurrentPosition(), voice.getCurrentPositionRaw(), 250);
        for (String name : new String[] {"facecam", "microphone"}) { // in the clip's corner, BottomRight
            View corner = ((ViewGroup) player.getOverlay(name).getView()).getChildAt(0);
            assertEquals(name, player.getWidth(), corner.getX() + corner.getWidth(), 1);
            assertEquals(name, player.getHeight(), corner.getY() + corner.getHeight(), 1);
        }

        View hideCam = find("facecam", R.id.galveraFaceCamVideoPlayer), showCam = find("facecam", R.id.galveraShowFaceCamButton);
        // Tapping the clip hides it behind a show button and pauses it; tapping the commentary
        // avatar does the same for the commentary.
        hideCam.performClick();
        assertEquals(View.VISIBLE, showCam.getVisibility());
        assertEquals(PlayerState.PAUSED, cam.getState());
        View hideVoice = find("microphone", R.id.galveraMicrophoneAvatar), showVoice = find("microphone", R.id.galveraShowMicrophoneAvatar);
        hideVoice.performClick();
        assertEquals(View.VISIBLE, showVoice.getVisibility());
        assertEquals(ShadowMediaPlayer.State.PAUSED, voice.getState());

        // Showing both again resumes them once posted work runs.
        showCam.performClick();
        showVoice.performClick();
        play(0);
        assertEquals(PlayerState.STARTED, cam.getState());
        assertTrue(voice.isReallyPlaying());
        assertEquals(View.VISIBLE, hideCam.getVisibility());
        assertEquals(View.VISIBLE, hideVoice.getVisibility());
    }

    @Test
    public void theEndScreenReplaysPlaysATappedSuggestionOrLaunchesTheGame() throws Exception {
        video(42, true);
        video(43, false);
        video(44, false);
        watch(42);
        // Playing the full length from the start completes the video and brings up the end screen,
        // hiding the header, controls, clip and commentary.
        play(LENGTH);
        assertEquals(PlayerState.COMPLETED, player.getState());
        assertShown(true, "endscreen", "timeline", "bottombar");
        assertShown(false, "header", "playpausebutton", "facecam", "microphone");
        // The end screen sits fully above the timeline.
        assertTrue(player.getOverlay("endscreen").getView().getBottom() <= player.getOverlay("timeline").getView().getTop());
        ViewGroup suggestions = find("endscreen", R.id.endscreenVideoContainer);
        // Two suggestions are expected once the site answers; the first shows its blue medium
        // thumbnail.
        await(() -> suggestions.getChildCount() == 2);
        ImageView thumb = suggestions.getChildAt(0).findViewById(R.id.endscreenThumb);
        await(() -> thumb.getDrawable() instanceof BitmapDrawable);
        assertEquals(Color.BLUE, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(1, 1));

        // Tapping the first suggestion plays video 43 in the same player, reloads the header and
        // drops the face cam and the old commentary, whose player is released.
        suggestions.getChildAt(0).performClick();
        play(0);
        assertEquals(file("43-hd.mp4"), source(player));
        assertEquals(PlayerState.STARTED, player.getState());
        assertShown(false, "endscreen");
        assertEquals("Run 43", ((TextView) find("header", R.id.videoDescription)).getText().toString());
        assertNull(find("facecam", R.id.galveraFaceCamVideoPlayer));
        assertEquals(ShadowMediaPlayer.State.END, opened("42-voice.m4a").getState());
        assertTrue(opened("43-voice.m4a").isReallyPlaying());
        // The end screen's suggestions are loaded again for the new video.
        await(() -> suggestions.getChildCount() == 2);

        play(LENGTH);
        // Replay restarts the same file from the beginning and keeps playing.
        find("endscreen", R.id.galveraControlReplayButton).performClick();
        play(0);
        assertEquals(PlayerState.STARTED, player.getState());
        assertEquals(file("43-hd.mp4"), source(player));
        assertEquals(0, player.getCurrentPosition(), 100);

        play(LENGTH);
        installGame();
        // With the game installed, the end screen's install button launches its main activity.
        find("endscreen", R.id.endscreenInstallButton).performClick();
        assertEquals("com.example.game.Main", shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        // The suggestion event carries the index "endscreen" and the chosen id 43.
        assertEquals(Set.of("cfVideoSelect {\"index\":\"endscreen\",\"selectedVideoId\":43}", "replayButtonPressed null", "playgameButton null"), events(3));
    }
}

/*
 * Opens the editor through Galvera.showEditor on a session filled with blank MP4 items and drives
 * it with touches, clicks and looper time. It covers processing and playback of the merged
 * recording, trimming and undoing a trim, browse and share, and recording and playing back a face
 * cam or microphone commentary. ShadowMediaPlayer needs a registered duration for each file the
 * editor plays, so record and many tests call media for the files the editor will create. Slider
 * touches place handles at fractions of the track between its 12 dp insets, and outcomes are read
 * from player state, overlay visibility, store item lists and the events the site received.
 */
package com.galvera.Galvera.view.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.MovieBox;
import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.GalveraFaceCamPreviewOrigin;
import com.galvera.Galvera.GalveraTestCase;
import com.galvera.Galvera.R;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.facecam.CameraPreview;
import com.galvera.Galvera.facecam.FaceCam;
import com.galvera.Galvera.model.FileStore;
import com.galvera.Galvera.session.AudioTrackStore;
import com.galvera.Galvera.session.AudioTrackStoreProvider;
import com.galvera.Galvera.session.AudioTrackType;
import com.coremedia.iso.IsoFile;
import com.galvera.Galvera.session.SessionTest;
import com.galvera.Galvera.view.GalveraActivity;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;
import com.galvera.Galvera.view.videoplayer.editor.FaceCamView;
import com.galvera.Galvera.view.videoplayer.editor.MicrophoneOverlay;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The editor as Galvera.showEditor opens it on the current session. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest extends GalveraTestCase {
    private AudioTrackStore store;
    /**
     * Directory of the last recorded item; tests use it to name the merged and trimmed files the
     * editor will write.
     */
    private String dir;
    private EditorPlayerView editor;
    /**
     * Kept so tests can pause and resume the activity.
     */
    private ActivityController<VideoPlayerActivity> screen;

    @Before
    public void newSession() {
        store = AudioTrackStoreProvider.getStore();
    }

    @After
    public void endSession() {
        // Clears the recording flag a commentary test may leave set, then removes the session's
        // files.
        RecordingState.setRecording(false);
        store.clean();
    }

    /** A blank video of the type as the recorder leaves it, with its media info for the player. */
    private String record(AudioTrackType type, double seconds) throws Exception {
        String path = store.newItemPath(type, 0);
        // Sets dir from the item path for later media calls.
        dir = new File(path).getParent();
        Movie movie = new Movie();
        movie.addTrack(new SessionTest.BlankVideo(320, 240, seconds));
        Container container = new DefaultMp4Builder().build(movie);
        try (FileOutputStream out = new FileOutputStream(path)) {
            container.writeContainer(out.getChannel());
        }
        // Registers the length in milliseconds, 6 s as 6000, so the shadow player can prepare the
        // file.
        media(path, (int) (seconds * 1000));
        return path;
    }

    private static void media(String path, int ms) {
        // The MediaInfo holds the duration and a preparation delay of 0, so preparing completes
        // without waiting.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    private static double seconds(String path) throws Exception {
        try (IsoFile reader = new IsoFile(path)) {
            return (double) reader.getMovieBox().getMovieHeaderBox().getDuration() / reader.getMovieBox().getMovieHeaderBox().getTimescale();
        }
    }

    private void openEditor() {
        Galvera.showEditor();
        Intent intent = shadowOf(game).getNextStartedActivity();
        // setup takes the activity through create, start and resume; the editor is the first child
        // of the content view.
        screen = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        editor = (EditorPlayerView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private <T extends View> T view(int id) {
        return editor.findViewById(id);
    }

    private int shown(String overlay) {
        return editor.getOverlay(overlay).getView().getVisibility();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private List<String> events() {
        // Event types in the order the site received them.
        return site.events.stream().map(e -> e.optString("eventType")).collect(Collectors.toList());
    }

    private static void idle(int ms) {
        // Advances the main looper's clock by ms, running the tasks due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(View view, int action, float x, float y) {
        // Down and event times are 0 and the meta state is 0; the event is recycled once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A press, a move by dx, dy and a release, with a frame between the press and the move. */
    private static void drag(View view, float dx, float dy) {
        // Starts at (100, 100) in the view's coordinates, so the release lands at (100 + dx, 100 +
        // dy).
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        shadowOf(Looper.getMainLooper()).idle();
        touch(view, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy);
        touch(view, MotionEvent.ACTION_UP, 100 + dx, 100 + dy);
    }

    /** Moves the trimmer's min handle to a quarter of the clip and presses trim. */
    private void trimFromAQuarter() {
        GalveraRangeSlider slider = view(R.id.editorRangeSlider);
        // 12 dp in pixels is the handles' inset; the usable track is the width minus both insets,
        // so at density 1 and width 500 the track is 476 and a quarter along is 12 + 119 = 131.
        float left = 12 * slider.getResources().getDisplayMetrics().density;
        touch(slider, MotionEvent.ACTION_DOWN, left, 10);
        touch(slider, MotionEvent.ACTION_MOVE, left + (slider.getWidth() - 2 * left) / 4, 10);
        touch(slider, MotionEvent.ACTION_UP, left + (slider.getWidth() - 2 * left) / 4, 10);
        view(R.id.editorTrimButton).performClick();
    }

    private void allowDevice(boolean camera) {
        // The microphone feature is turned on in every call; the camera feature follows the
        // argument, and a front camera is registered at index 0.
        PackageManager packages = game.getPackageManager();
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, camera);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
    }

    @Test
    public void theProcessingNoticeShowsUntilTheRecordingIsMergedThenItPlaysPausesAndReplays() throws Exception {
        List<Runnable> background = new ArrayList<>();
        // AsyncTask background work is collected instead of run, so the editor stays in processing
        // until the test runs the merge by hand.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        record(AudioTrackType.SCREEN, 6);
        record(AudioTrackType.SCREEN, 6);
        // Two 6 s items merge to 12 s, so the merged file is registered at 12000 ms.
        media(dir + "/screen-merged.mp4", 12000);
        openEditor();

        // Until the merge runs, the player is IDLE and only the processing notice shows.
        assertEquals(PlayerState.IDLE, editor.getState());
        assertEquals(View.VISIBLE, shown("processing"));
        assertEquals(View.GONE, shown("editor-playback-buttons"));
        assertEquals(View.GONE, shown("loadingspinner"));
        assertEquals(View.GONE, shown("errorindicator"));

        // Runs the queued merge, then idles so its result reaches the main thread.
        background.remove(0).run();
        idle(0);
        View play = view(R.id.galveraControlPlayButton);
        View pause = view(R.id.galveraControlPauseButton);
        View replay = view(R.id.galveraControlReplayButton);
        assertEquals(PlayerState.PREPARED, editor.getState());
        assertEquals(12000, editor.getDuration());
        assertEquals(View.GONE, shown("processing"));
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());

        play.performClick();
        idle(0);
        assertEquals(PlayerState.STARTED, editor.getState());
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(View.GONE, play.getVisibility());
        assertEquals("00:00", text(R.id.editorTimeElapsedTextView));
        // The pattern accepts either 11 or 12 seconds left.
        assertTrue(text(R.id.editorTimeLeftTextView).matches("-00:1[12]"));

        // Buffering start shows the spinner, and buffering end hides it without leaving STARTED.
        shadowOf(editor.getMediaPlayer()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(View.VISIBLE, shown("loadingspinner"));
        shadowOf(editor.getMediaPlayer()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(PlayerState.STARTED, editor.getState());
        assertEquals(View.GONE, shown("loadingspinner"));

        // Each button does what the state calls for, whichever one is clicked.
        idle(2000);
        // Replay is hidden while playing, yet clicking it pauses, at about 2000 ms after 2 s of
        // play.
        replay.performClick();
        assertEquals(PlayerState.PAUSED, editor.getState());
        assertEquals(2000, editor.getCurrentPosition(), 200);
        assertEquals(View.VISIBLE, play.getVisibility());

        play.performClick();
        // The 2000 ms already played plus 11000 of idle pass the 12000 ms end, so playback
        // completes and replay shows instead of play.
        idle(11000);
        assertEquals(PlayerState.COMPLETED, editor.getState());
        assertEquals(View.VISIBLE, replay.getVisibility());
        assertEquals(View.GONE, play.getVisibility());
        replay.performClick();
        assertEquals(PlayerState.STARTED, editor.getState());
        assertEquals(0, editor.getCurrentPosition(), 100);
    }

    @Test
    public void aRecordingThatCannotBeFinishedShowsOnlyTheErrorIndicator() {
        // Two empty screen files can't be merged, so the editor ends in ERROR; the test waits
        // because the state changes later.
        FileStore.writeText(store.newItemPath(AudioTrackType.SCREEN, 0), "");
        FileStore.writeText(store.newItemPath(AudioTrackType.SCREEN, 0), "");
        openEditor();

        await(() -> editor.getState() == PlayerState.ERROR);
        assertEquals(View.VISIBLE, shown("errorindicator"));
        assertEquals(View.GONE, shown("processing"));
        assertEquals(View.GONE, shown("editor-playback-buttons"));
        assertEquals(View.GONE, shown("loadingspinner"));
    }

    @Test
    public void theTrimmerCutsTheSelectionOutOfTheTracksThatLastPastItsStart() throws Exception {
        record(AudioTrackType.SCREEN, 12);
        String camera = record(AudioTrackType.CAMERA, 12);
        record(AudioTrackType.MICROPHONE, 4);
        // A 3 s to 9 s selection gives 6 s trimmed files, registered ahead for the player.
        media(dir + "/screen-trimmed-0.mp4", 6000);
        media(dir + "/camera-trimmed-0.mp4", 6000);
        openEditor();
        GalveraRangeSlider slider = view(R.id.editorRangeSlider);
        View trim = view(R.id.editorTrimButton);
        View undo = view(R.id.editorUndoTrimButton);
        // Before the handles move, trim is shown but disabled and dimmed to 0.3.
        assertEquals(View.VISIBLE, trim.getVisibility());
        assertFalse(trim.isEnabled());
        assertEquals(0.3f, trim.getAlpha(), 0.01);
        // The minimum selection is 4.01 s of the 12 s clip, about 0.334 of the slider.
        assertEquals(4.01f / 12, slider.getMinSelection(), 0.001);

        // The handles stand 12 dp inside the slider's ends.
        float left = 12 * slider.getResources().getDisplayMetrics().density;
        // The min handle is dragged from the left inset to a quarter, the max from the right end
        // to three quarters.
        float width = slider.getWidth() - 2 * left;
        touch(slider, MotionEvent.ACTION_DOWN, left, 10);
        touch(slider, MotionEvent.ACTION_MOVE, left + width / 4, 10);
        touch(slider, MotionEvent.ACTION_UP, left + width / 4, 10);
        touch(slider, MotionEvent.ACTION_DOWN, left + width, 10);
        touch(slider, MotionEvent.ACTION_MOVE, left + width * 3 / 4, 10);
        touch(slider, MotionEvent.ACTION_UP, left + width * 3 / 4, 10);
        assertEquals(0.25f, slider.getMinValue(), 0.01);
        assertEquals(0.75f, slider.getMaxValue(), 0.01);
        // Idling lets the seek to the last released handle finish: 0.75 × 12000 = 9000 ms.
        idle(0);
        assertEquals(9000, editor.getCurrentPosition(), 100); // on the handle let go last
        assertTrue(trim.isEnabled());
        assertEquals(1f, trim.getAlpha(), 0.01);

        // Scrubbing pauses the video and lets it go on when released; the selection plays to its
        // end and goes back to its start.
        view(R.id.galveraControlPlayButton).performClick();
        Thread.sleep(250); // past the seek throttle, so the press seeks
        // Pressing the slider pauses and releasing resumes.
        touch(slider, MotionEvent.ACTION_DOWN, left + width / 2, 10);
        assertEquals(PlayerState.PAUSED, editor.getState());
        idle(0);
        touch(slider, MotionEvent.ACTION_UP, left + width / 2, 10);
        assertEquals(PlayerState.STARTED, editor.getState());
        // 12 s of idle carries play from 6 s past the 9 s selection end; the editor pauses back at
        // the selection start, 0.25 × 12000 = 3000 ms.
        idle(12000);
        assertEquals(PlayerState.PAUSED, editor.getState());
        assertEquals(3000, editor.getCurrentPosition());

        trim.performClick();
        // The trim finishes later; undo appearing marks its end, with trim hidden.
        await(() -> undo.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, trim.getVisibility());
        assertEquals(6.0, seconds(store.getItems(AudioTrackType.SCREEN_TRIMMED).get(0)), 0.01);
        assertEquals(6.0, seconds(store.getItems(AudioTrackType.CAMERA_TRIMMED).get(0)), 0.01);
        // The 4 s microphone track ends 1 s after the start: it is not exported.
        assertTrue(store.getItems(AudioTrackType.MICROPHONE_TRIMMED).isEmpty());
        // The trim writes new items, so the original camera take stays 12 s.
        assertEquals(12.0, seconds(camera), 0.01);
        assertTrue(editor.trimmed);
        assertEquals(6000, editor.getDuration());
        // The slider then spans the whole trimmed clip, 0 to 1, and the editor and face cam
        // players both run 6000 ms.
        assertEquals(0f, slider.getMinValue(), 0);
        assertEquals(1f, slider.getMaxValue(), 0);
        GalveraGenericVideoPlayerView faceCam = editor.getOverlay("facecam").getView().findViewById(R.id.galveraFaceCamVideoPlayer);
        assertEquals(6000, faceCam.getDuration());
        await(() -> events().size() == 2);
        assertEquals(List.of("trimButtonPressed", "enterTrimmedState"), events());
    }

    @Test
    public void theTrimLeavesOutACommentaryTrackItCannotReadOrCut() throws Exception {
        record(AudioTrackType.SCREEN, 12);
        // Trimming from a quarter of 12 s leaves 9 s, registered at 9000 ms.
        media(dir + "/screen-trimmed-0.mp4", 9000);
        // The camera take is an empty file, which can't be read.
        FileStore.writeText(store.newItemPath(AudioTrackType.CAMERA, 0), "");
        // A microphone take whose header tells 12 s but that holds no sound.
        Movie take = new Movie();
        take.addTrack(new SessionTest.BlankVideo(320, 240, 12));
        Container container = new DefaultMp4Builder().build(take);
        MovieBox moov = container.getBoxes(MovieBox.class).get(0);
        // Only the movie header box is kept inside moov, so no track remains for the trim to cut.
        moov.setBoxes(List.of(moov.getMovieHeaderBox()));
        String microphone = store.newItemPath(AudioTrackType.MICROPHONE, 0);
        try (FileOutputStream out = new FileOutputStream(microphone)) {
            container.writeContainer(out.getChannel());
        }
        media(microphone, 12000);
        openEditor();

        trimFromAQuarter();
        await(() -> view(R.id.editorUndoTrimButton).getVisibility() == View.VISIBLE);
        // Only the screen is trimmed; the unreadable camera and the trackless microphone give no
        // trimmed items, and the trim still completes.
        assertEquals(9.0, seconds(store.getItems(AudioTrackType.SCREEN_TRIMMED).get(0)), 0.01);
        assertTrue(store.getItems(AudioTrackType.CAMERA_TRIMMED).isEmpty());
        assertTrue(store.getItems(AudioTrackType.MICROPHONE_TRIMMED).isEmpty());
    }

    @Test
    public void anAlreadyTrimmedSessionOpensTrimmedAndUndoGoesBackToTheWholeRecording() throws Exception {
        String screen = record(AudioTrackType.SCREEN, 12);
        record(AudioTrackType.CAMERA, 12);
        // With 6 s trimmed copies beside the 12 s originals, the editor opens in the trimmed
        // state.
        record(AudioTrackType.SCREEN_TRIMMED, 6);
        record(AudioTrackType.CAMERA_TRIMMED, 6);
        openEditor();
        View trim = view(R.id.editorTrimButton);
        View undo = view(R.id.editorUndoTrimButton);
        GalveraGenericVideoPlayerView faceCam = editor.getOverlay("facecam").getView().findViewById(R.id.galveraFaceCamVideoPlayer);

        assertTrue(editor.trimmed);
        assertEquals(6000, editor.getDuration());
        assertEquals(6000, faceCam.getDuration());
        assertEquals(View.VISIBLE, undo.getVisibility());
        assertEquals(View.GONE, trim.getVisibility());
        await(() -> events().contains("enterTrimmedState"));

        // Undo deletes both trimmed item lists, keeps the original screen item and returns to the
        // 12 s recording, with trim shown but disabled until a new selection is made.
        undo.performClick();
        assertFalse(editor.trimmed);
        assertEquals(12000, editor.getDuration());
        assertEquals(View.VISIBLE, trim.getVisibility());
        assertFalse(trim.isEnabled());
        assertEquals(View.GONE, undo.getVisibility());
        assertTrue(store.getItems(AudioTrackType.SCREEN_TRIMMED).isEmpty());
        assertTrue(store.getItems(AudioTrackType.CAMERA_TRIMMED).isEmpty());
        assertEquals(List.of(screen), store.getItems(AudioTrackType.SCREEN));
        // The face cam player is looked up again before its duration is read.
        faceCam = editor.getOverlay("facecam").getView().findViewById(R.id.galveraFaceCamVideoPlayer);
        assertEquals(12000, faceCam.getDuration());
        await(() -> events().contains("undoTrimButtonPressed"));
    }

    @Test
    public void aSessionTrimmedWithoutCommentaryOpensItsTrimmedRecording() throws Exception {
        record(AudioTrackType.SCREEN, 12);
        // A trimmed screen without any camera item is enough to open trimmed.
        record(AudioTrackType.SCREEN_TRIMMED, 6);
        openEditor();

        assertTrue(editor.trimmed);
        assertEquals(PlayerState.PREPARED, editor.getState());
        assertEquals(6000, editor.getDuration());
        assertEquals(View.GONE, view(R.id.editorTrimButton).getVisibility());
    }

    @Test
    public void browseAndShareOpenTheGalveraScreen() throws Exception {
        record(AudioTrackType.SCREEN, 12);
        openEditor();

        view(R.id.editorBrowseButton).performClick();
        Intent browse = shadowOf(game).getNextStartedActivity();
        assertEquals(GalveraActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals("home", browse.getStringExtra("path"));
        // Share opens the start page over any open screen.
        view(R.id.editorShareButton).performClick();
        Intent share = shadowOf(game).getNextStartedActivity();
        assertEquals(GalveraActivity.class.getName(), share.getComponent().getClassName());
        assertNull(share.getStringExtra("path"));
        await(() -> events().containsAll(List.of("galveraButtonPressed", "shareReplayButtonPressed")));
        // The share page hands back the shared video's page, which then opens.
        GalveraActivity screen = Robolectric.buildActivity(GalveraActivity.class, share).setup().get();
        // The page's WebView is the first child of the first child of the content view.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // The share intent carries a redirect_uri; loading it with a path query makes the screen
        // start a new activity at that path.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, share.getStringExtra("redirect_uri") + "?path=/videos/7");
        assertEquals("/videos/7", shadowOf(game).getNextStartedActivity().getStringExtra("path"));
    }

    @Test
    public void aFaceCamCommentaryIsRecordedOnceThePermissionsAreGrantedAndPlaysInSync() throws Exception {
        // The camera feature is on but nothing is granted yet, so the face cam stays unavailable
        // until the prompt is answered.
        allowDevice(true);
        record(AudioTrackType.SCREEN, 12);
        openEditor();
        assertFalse(editor.faceCamAvailable);

        view(R.id.galveraShowFaceCamButton).performClick();
        // The show button starts the permission prompt; answering with code 1 and both grants
        // makes the face cam available.
        GalveraDevice.PermissionActivity prompt = Robolectric.buildActivity(GalveraDevice.PermissionActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        assertEquals(List.of(asked), List.of(shadowOf(prompt).getLastRequestedPermission().requestedPermissions));
        prompt.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        assertTrue(editor.faceCamAvailable);
        ViewGroup preview = view(R.id.galveraFaceCamVideoEditor);
        // The live preview sits in the editor's face cam container while the trimmer is dimmed to
        // 0.3.
        assertTrue(preview.getChildAt(0) instanceof CameraPreview);
        assertEquals(0.3f, editor.getOverlay("trimmer").getView().getAlpha(), 0.01);
        // After 1 s the countdown reads 3; 3.1 s more removes it and recording starts, so a take
        // begins about 4.1 s after the button.
        idle(1000);
        assertEquals("3", text(R.id.countDown));
        idle(3100);
        assertNull(editor.findViewById(R.id.countDown));
        assertTrue(RecordingState.isRecording());
        assertEquals(PlayerState.STARTED, editor.getState());
        // While recording, the video plays muted with its pause button hidden and the time left
        // counting down.
        assertEquals(0f, shadowOf(editor.getMediaPlayer()).getLeftVolume(), 0);
        assertEquals(View.GONE, view(R.id.galveraControlPauseButton).getVisibility());
        assertTrue(text(R.id.videoTimeLeftTextView).matches("00:1[12]"));
        // The new camera take is registered at 12 s so it can be played after stopping.
        String take = store.getItems(AudioTrackType.CAMERA).get(0);
        media(take, 12000);

        idle(2000);
        // Stopping after 2 s ends the recording with success, replaces the recording timeline with
        // a FaceCamView overlay, shows the editor buttons and undims the trimmer.
        view(R.id.stopButton).performClick();
        assertFalse(RecordingState.isRecording());
        assertTrue(RecordingState.getSuccessRecording());
        assertNull(editor.getOverlay("facecamtimeline"));
        assertTrue(editor.getOverlay("facecam") instanceof FaceCamView);
        assertEquals(View.VISIBLE, shown("editorbuttons"));
        assertEquals(1f, editor.getOverlay("trimmer").getView().getAlpha(), 0);

        GalveraGenericVideoPlayerView faceCam = view(R.id.galveraFaceCamVideoPlayer);
        assertEquals(View.VISIBLE, faceCam.getVisibility());
        // On play the commentary starts too, the video's volume drops to 0.3, and the two
        // positions stay within 50 ms.
        view(R.id.galveraControlPlayButton).performClick();
        idle(1000);
        assertEquals(PlayerState.STARTED, faceCam.getState());
        assertEquals(0.3f, shadowOf(editor.getMediaPlayer()).getLeftVolume(), 0);
        assertEquals(editor.getCurrentPosition(), faceCam.getCurrentPosition(), 50);
        // A scrub of the video takes the commentary along.
        GalveraRangeSlider slider = view(R.id.editorRangeSlider);
        float left = 12 * slider.getResources().getDisplayMetrics().density;
        // Three quarters of the track is 9000 ms of 12000; after 1 s more of play both players sit
        // near 10000.
        float at = left + (slider.getWidth() - 2 * left) * 3 / 4;
        touch(slider, MotionEvent.ACTION_DOWN, at, 10);
        touch(slider, MotionEvent.ACTION_UP, at, 10);
        idle(1000);
        assertEquals(10000, editor.getCurrentPosition(), 300);
        assertEquals(editor.getCurrentPosition(), faceCam.getCurrentPosition(), 300);
        // Pausing the video pauses the commentary.
        view(R.id.galveraControlPauseButton).performClick();
        assertEquals(PlayerState.PAUSED, faceCam.getState());
    }

    @Test
    public void aMicrophoneCommentaryIsRecordedWithItsMeterAndPlaysInSync() throws Exception {
        // No camera feature hides the face cam button, and audio permission granted beforehand
        // means no prompt starts.
        allowDevice(false);
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created is recorded; after stopping, the last one is the commentary's
        // player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        record(AudioTrackType.SCREEN, 12);
        openEditor();
        assertEquals(View.GONE, view(R.id.galveraShowFaceCamButton).getVisibility());

        view(R.id.galveraShowMicrophoneAvatar).performClick();
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(view(R.id.vuMeter).isShown());
        // 4.1 s covers the countdown, as in the face cam test.
        idle(4100);
        assertTrue(RecordingState.isRecording());
        assertEquals(PlayerState.STARTED, editor.getState());
        String take = store.getItems(AudioTrackType.MICROPHONE).get(0);
        // A microphone take is an .m4a item.
        assertTrue(take.endsWith("/microphone-0.m4a"));
        media(take, 12000);

        idle(2000);
        view(R.id.stopButton).performClick();
        assertTrue(editor.getOverlay("microphone") instanceof MicrophoneOverlay);
        assertNull(editor.findViewById(R.id.vuMeter));
        MediaPlayer commentary = players.get(players.size() - 1);
        view(R.id.galveraControlPlayButton).performClick();
        idle(1000);
        assertEquals(View.VISIBLE, view(R.id.galveraMicrophoneContainer).getVisibility());
        assertTrue(commentary.isPlaying());
        // The commentary plays within 50 ms of the video, which is lowered to 0.3.
        assertEquals(editor.getCurrentPosition(), commentary.getCurrentPosition(), 50);
        assertEquals(0.3f, shadowOf(editor.getMediaPlayer()).getLeftVolume(), 0);
        view(R.id.galveraControlPauseButton).performClick();
        assertFalse(commentary.isPlaying());
    }

    @Test
    public void aTakeEndedByAPauseDuringItsCountdownLeavesTheEditorAsItWas() throws Exception {
        allowDevice(false);
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        record(AudioTrackType.SCREEN, 12);
        media(dir + "/screen-trimmed-0.mp4", 9000);
        openEditor();

        view(R.id.galveraShowMicrophoneAvatar).performClick();
        // The take's item path is already listed once the button is clicked, so it is registered
        // before the pause.
        media(store.getItems(AudioTrackType.MICROPHONE).get(0), 12000);
        idle(1000);
        // Pausing the activity 1 s into the countdown removes it; 4 s later nothing is recording,
        // the video is not muted and the editor buttons are back.
        screen.pause();
        assertNull(editor.findViewById(R.id.countDown));
        idle(4000);
        assertFalse(RecordingState.isRecording());
        assertNotEquals(0f, shadowOf(editor.getMediaPlayer()).getLeftVolume(), 0); // not muted
        assertEquals(View.VISIBLE, shown("editorbuttons"));

        // The take left no file: the trim goes on without it.
        screen.resume();
        trimFromAQuarter();
        await(() -> view(R.id.editorUndoTrimButton).getVisibility() == View.VISIBLE);
        assertTrue(store.getItems(AudioTrackType.MICROPHONE_TRIMMED).isEmpty());
    }

    @Test
    public void aCommentaryDraggedSnapsToACornerTheSessionKeepsAndOnTheTrashcanItAsksToDeleteTheTrack() throws Exception {
        record(AudioTrackType.SCREEN, 12);
        record(AudioTrackType.CAMERA, 12);
        openEditor();
        // The commentary player and its draggable box, two parents up, are kept to check positions
        // and the player's end state.
        GalveraGenericVideoPlayerView faceCam = view(R.id.galveraFaceCamVideoPlayer);
        MediaPlayer commentary = faceCam.getMediaPlayer();
        View box = (View) faceCam.getParent().getParent();
        View overlay = editor.getOverlay("facecam").getView();
        view(R.id.galveraControlPlayButton).performClick();

        // Pressing the commentary hides both button sets until release.
        touch(faceCam, MotionEvent.ACTION_DOWN, 100, 100);
        assertEquals(View.GONE, shown("editorbuttons"));
        assertEquals(View.GONE, shown("editor-playback-buttons"));
        // A drag 200 right and 250 down, released and idled 1 ms, leaves the box flush with the
        // bottom right: x is the overlay width minus the box width, y likewise, and the corner is
        // saved in the session and in FaceCam.
        touch(faceCam, MotionEvent.ACTION_MOVE, 300, 350);
        touch(faceCam, MotionEvent.ACTION_UP, 300, 350);
        idle(1);
        assertEquals(overlay.getWidth() - box.getWidth(), box.getX(), 0);
        assertEquals(overlay.getHeight() - box.getHeight(), box.getY(), 0);
        assertEquals(View.VISIBLE, shown("editorbuttons"));
        assertEquals("BottomRight", store.clientMetadata.getString("camera_corner"));
        assertEquals(GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT, FaceCam.getSavedCorner());

        // The trashcan fills the overlay: its centre is the overlay's.
        float dx = overlay.getWidth() / 2f - box.getX() - box.getWidth() / 2f;
        // dx and dy move the box's centre from its corner to the overlay's centre, for example
        // half the overlay's width minus the box's x and half its width.
        float dy = overlay.getHeight() / 2f - box.getY() - box.getHeight() / 2f;
        drag(faceCam, dx, dy);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove Commentary track?", shadowOf(dialog).getMessage());
        // Cancelling keeps the camera item.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(1);
        assertEquals(1, store.getItems(AudioTrackType.CAMERA).size());

        drag(faceCam, dx, dy);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Confirming removes the camera item, empties the overlay, ends the commentary player and
        // restores the video's volume to 1.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertTrue(store.getItems(AudioTrackType.CAMERA).isEmpty());
        assertEquals(0, ((ViewGroup) overlay).getChildCount());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(commentary).getState());
        assertEquals(1f, shadowOf(editor.getMediaPlayer()).getLeftVolume(), 0);
    }
}

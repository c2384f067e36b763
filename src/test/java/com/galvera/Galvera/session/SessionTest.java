/*
 * Exercises AudioTrackStore's handling of recorded items. Several screen recordings are merged
 * into one file and cut to the game's length limit, the merge keeps one resolution, item paths
 * stay distinct after a removal, empty files fail, and stopping a recording is announced to the
 * host. Recordings are real MP4 files written with mp4parser from BlankVideo tracks, and durations
 * are read back from each file's movie header. Results arrive through ItemCallback into the
 * outcome list, which finished waits on.
 */
package com.galvera.Galvera.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.galvera.Galvera.GalveraTestCase;
import com.galvera.Galvera.TestHost;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.model.FileStore;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends GalveraTestCase {
    private AudioTrackStore store;
    /**
     * Collects whatever the callback delivers: a path String on success or the Exception on
     * failure.
     */
    private final List<Object> outcome = new ArrayList<>();
    private final ItemCallback callback = new ItemCallback() {
        @Override
        public void onItemReady(AudioTrackType type, String path) {
            outcome.add(path);
        }

        @Override
        public void onItemFailed(AudioTrackType type, Exception error) {
            outcome.add(error);
        }
    };

    /** A video track of blank 10 fps frames, enough for the merge and the trim to read. */
    public static class BlankVideo extends AbstractTrack {
        private final TrackMetaData meta = new TrackMetaData();
        private final SampleDescriptionBox stsd = new SampleDescriptionBox();
        private final int frames;

        public BlankVideo(int width, int height, double seconds) {
            super("blank");
            // Timescale 10 and a duration of 1 per sample make each frame 0.1 s, so 6 seconds
            // becomes 60 frames and a 60 / 10 = 6 s track; the int cast drops any fraction of a
            // frame.
            frames = (int) (seconds * 10);
            meta.setTimescale(10);
            meta.setWidth(width);
            meta.setHeight(height);
            // The sample entry carries the same size as the track metadata; the merge test reads
            // the width back from the track header to tell resolutions apart.
            VisualSampleEntry entry = new VisualSampleEntry("avc1");
            entry.setWidth(width);
            entry.setHeight(height);
            entry.setDataReferenceIndex(1);
            entry.setDepth(24);
            entry.setFrameCount(1);
            stsd.addBox(entry);
        }

        public SampleDescriptionBox getSampleDescriptionBox() { return stsd; }

        public long[] getSampleDurations() {
            long[] durations = new long[frames];
            Arrays.fill(durations, 1);
            return durations;
        }

        public TrackMetaData getTrackMetaData() { return meta; }

        public String getHandler() { return "vide"; }

        public List<Sample> getSamples() {
            List<Sample> samples = new ArrayList<>();
            // Every frame is 16 zero bytes; the tests only check timing and sizes.
            for (int i = 0; i < frames; i++) samples.add(new SampleImpl(ByteBuffer.wrap(new byte[16])));
            return samples;
        }

        public void close() {}
    }

    private String record(int width, int height, double seconds) throws Exception {
        // Each call takes a new screen item path from the store, so consecutive calls add
        // consecutive items.
        String path = store.newItemPath(AudioTrackType.SCREEN, 0);
        Movie movie = new Movie();
        movie.addTrack(new BlankVideo(width, height, seconds));
        // Builds the MP4 in memory, then writes the whole container to the item's file.
        Container container = new DefaultMp4Builder().build(movie);
        try (FileOutputStream out = new FileOutputStream(path)) {
            container.writeContainer(out.getChannel());
        }
        return path;
    }

    private static double seconds(String path) throws Exception {
        try (IsoFile reader = new IsoFile(path)) {
            // Length in seconds is the movie header's duration divided by its timescale.
            return (double) reader.getMovieBox().getMovieHeaderBox().getDuration() / reader.getMovieBox().getMovieHeaderBox().getTimescale();
        }
    }

    private Object finished(AudioTrackType type) {
        // The first delivered result is returned, whether a path or an exception.
        store.addItemCallback(type, callback);
        await(() -> !outcome.isEmpty());
        return outcome.get(0);
    }

    @Before
    public void newSession() {
        // The host's shared call list is emptied so a test can compare it exactly.
        GalveraNativeBridge.registerHost(TestHost.class);
        TestHost.calls.clear();
        store = AudioTrackStoreProvider.getStore();
    }

    @After
    public void endSession() {
        // Resets the length limit so no later test inherits the 10 s limit, then removes this
        // session's files.
        GalveraNativeBridge.setInt("maxRecordingSecondsLength", 0);
        GalveraNativeBridge.registerHost(null);
        store.clean();
    }

    @Test
    public void itemsAreMergedAndTrimmedToTheGamesLimit() throws Exception {
        // Two 6 s recordings make 12 s, over the 10 s limit set next.
        record(320, 240, 6);
        record(320, 240, 6);
        GalveraNativeBridge.setInt("maxRecordingSecondsLength", 10);

        // The result replaces both items: the list holds just this path, named screen-0.mp4, of 10
        // s, while the uncut 12 s merge stays in screen-merged.mp4 and the temporary trim list
        // ends empty.
        String path = (String) finished(AudioTrackType.SCREEN);

        assertEquals(List.of(path), store.getItems(AudioTrackType.SCREEN));
        assertTrue(path.endsWith("/screen-0.mp4"));
        assertEquals(10.0, seconds(path), 0.01);
        assertEquals(12.0, seconds(store.getDirectory() + "/screen-merged.mp4"), 0.01);
        assertTrue(store.getItems(AudioTrackType.SCREEN_TRIM_TMP).isEmpty());
        assertEquals(AudioTrackType.SCREEN, store.getPlayableItemType());
        store.save();
        // data.json lists items by file name, not by full path.
        JSONObject saved = new JSONObject(FileStore.readText(store.getDirectory() + "/data.json", false));
        assertEquals("[\"screen-0.mp4\"]", saved.getJSONObject("items").getJSONArray("SCREEN").toString());
    }

    @Test
    public void theMergeKeepsOnlyTheResolutionWithTheMostVideo() throws Exception {
        // The 320x240 items add to 2 + 1 = 3 s against 5 s at 640x480, so the merge holds a single
        // 640-wide track of 5 s; with no limit set, the merged file itself is the result.
        record(320, 240, 2);
        record(640, 480, 5);
        record(320, 240, 1);

        String path = (String) finished(AudioTrackType.SCREEN);

        assertEquals(store.getDirectory() + "/screen-merged.mp4", path);
        assertEquals(5.0, seconds(path), 0.01);
        try (IsoFile reader = new IsoFile(path)) {
            List<TrackBox> tracks = reader.getMovieBox().getBoxes(TrackBox.class);
            assertEquals(1, tracks.size());
            assertEquals(640.0, tracks.get(0).getTrackHeaderBox().getWidth(), 0.01);
        }
    }

    @Test
    public void removingAnOlderItemKeepsTheNewerOnes() throws Exception {
        String first = record(320, 240, 1);
        String second = record(320, 240, 1);
        // After the first item is removed, the new path must not reuse the second's name, and the
        // second's file must survive.
        store.removeItemPath(AudioTrackType.SCREEN, first);

        String next = store.newItemPath(AudioTrackType.SCREEN, 0);

        assertNotEquals(second, next);
        assertEquals(List.of(second, next), store.getItems(AudioTrackType.SCREEN));
        assertTrue(FileStore.exists(second));
    }

    @Test
    public void emptyItemsFailAndAStoppedScreenRecordingIsAnnounced() throws Exception {
        // Two empty microphone files can't be merged, so the callback gets an Exception.
        FileStore.writeText(store.newItemPath(AudioTrackType.MICROPHONE, 0), "");
        FileStore.writeText(store.newItemPath(AudioTrackType.MICROPHONE, 0), "");
        assertTrue(finished(AudioTrackType.MICROPHONE) instanceof Exception);

        // Stopping before onRecordingStarted leaves the status OPEN; after onRecordingStarted and
        // a screen recording, stop sets STOPPED and sends the single host call VIDEO_RECORDED.
        store.stopRecording();
        assertEquals(SessionStatus.OPEN, store.status);
        store.onRecordingStarted();
        record(320, 240, 1);
        store.stopRecording();
        assertEquals(SessionStatus.STOPPED, store.status);
        assertEquals(List.of("VIDEO_RECORDED"), TestHost.calls);
    }
}

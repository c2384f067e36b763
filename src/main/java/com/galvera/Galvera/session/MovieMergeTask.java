/*
 * Merges all recorded pieces of one track type into a single file off the main thread using
 * mp4parser. Each piece is read into a Movie, its tracks are grouped by the piece's video
 * resolution and by handler, and only the group whose video runs longest is appended end to end
 * into the merged file in the store's directory. onPostExecute then reports either the merged path
 * or the stored error to the ItemCallback.
 */
package com.galvera.Galvera.session;

import android.os.AsyncTask;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Mp4TrackImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class MovieMergeTask extends AsyncTask
{
    private ItemCallback callback;
    /**
     * Set by mergeItems on every path that returns null; onPostExecute checks it instead of the
     * result.
     */
    private Exception    lastError;
    private AudioTrackStore      store;
    private AudioTrackType    type;
    
    public MovieMergeTask(final AudioTrackStore store, final AudioTrackType type, final ItemCallback callback) {
        this.store = store;
        this.type = type;
        this.callback = callback;
    }
    
    /**
     * Builds a Movie from every track box of the file and copies the header's matrix; a
     * NullPointerException, e.g. from a file without a movie box, gives null.
     */
    private static Movie readMovie(final String path) throws IOException {
        Movie movie;
        try {
            final FileDataSourceImpl dataSource = new FileDataSourceImpl(new File(path));
            final IsoFile isoFile = new IsoFile(dataSource);
            // Stays empty, so each track is built with no extra IsoFile.
            final List<IsoFile> list = new LinkedList<IsoFile>();
            movie = new Movie();
            final Iterator<TrackBox> iterator = isoFile.getMovieBox().getBoxes(TrackBox.class).iterator();
            while (iterator.hasNext()) {
                movie.addTrack(new Mp4TrackImpl(path, iterator.next(), list.toArray(new IsoFile[list.size()])));
            }
            movie.setMatrix(isoFile.getMovieBox().getMovieHeaderBox().getMatrix());
        }
        catch (NullPointerException ex) {
            ex.printStackTrace();
            movie = null;
        }
        return movie;
    }
    
    /**
     * Returns the merged path, or null with lastError set.
     */
    private String mergeItems() {
        Movie mergedMovie;
        try {
            final String mergedPath = this.store.getDirectory() + "/" + this.type.getMergedFileName();
            final ArrayList<String> items = this.store.getItems(this.type);
            final ArrayList<Movie> movies = new ArrayList<Movie>();
            for (final String item : items) {
                Movie movie;
                try {
                    // Unreadable pieces are skipped, so the merge covers only the rest.
                    movie = readMovie(item);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    movie = null;
                }
                catch (NullPointerException ex) {
                    ex.printStackTrace();
                    movie = null;
                }
                if (movie != null) {
                    movies.add(movie);
                }
            }
            // Tracks grouped by video resolution, then by handler type
            final HashMap<String, HashMap<String, LinkedList<Track>>> tracksByResolution = new HashMap<String, HashMap<String, LinkedList<Track>>>();
            for (final Movie movie : movies) {
                // A piece with no video track, such as an m4a, stays under the empty key.
                String resolution = "";
                for (final Track track : movie.getTracks()) {
                    if (track.getHandler() != null && track.getHandler().equals("vide")) {
                        final TrackMetaData metaData = track.getTrackMetaData();
                        // Key like "1280x720", taken from the piece's first video track.
                        resolution = String.format("%dx%d", (int)metaData.getWidth(), (int)metaData.getHeight());
                        break;
                    }
                }
                for (final Track track : movie.getTracks()) {
                    HashMap<String, LinkedList<Track>> tracksByHandler;
                    if (tracksByResolution.containsKey(resolution)) {
                        tracksByHandler = tracksByResolution.get(resolution);
                    }
                    else {
                        tracksByHandler = new HashMap<String, LinkedList<Track>>();
                        // Both lists are created with the group so the lookups below never return
                        // null.
                        tracksByHandler.put("soun", new LinkedList<Track>());
                        tracksByHandler.put("vide", new LinkedList<Track>());
                        tracksByResolution.put(resolution, tracksByHandler);
                    }
                    if (track.getHandler() != null) {
                        if (track.getHandler().equals("soun")) {
                            tracksByHandler.get("soun").add(track);
                        }
                        else if (track.getHandler().equals("vide")) {
                            tracksByHandler.get("vide").add(track);
                        }
                    }
                }
            }
            // A 10 s 1280x720 piece and a 40 s 720x1280 piece give "720x1280" and the shorter
            // piece is left out; audio-only pieces give "" and that group's audio is used; with no
            // readable piece the lookup is null and the NullPointerException caught below sets
            // lastError.
            final List<Track> videoTracks = tracksByResolution.get(findLargestResolution(tracksByResolution)).get("vide");
            final List<Track> audioTracks = tracksByResolution.get(findLargestResolution(tracksByResolution)).get("soun");
            mergedMovie = new Movie();
            int hasTracks = 0;
            if (audioTracks != null && audioTracks.size() > 0) {
                // AppendTrack joins the tracks in item order; audio is added before video.
                mergedMovie.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
                hasTracks = 1;
            }
            if (videoTracks != null && videoTracks.size() > 0) {
                mergedMovie.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
                hasTracks = 1;
            }
            if (hasTracks != 0) {
                final Container container = new DefaultMp4Builder().build(mergedMovie);
                final RandomAccessFile randomAccessFile = new RandomAccessFile(mergedPath, "rw");
                final FileChannel channel = randomAccessFile.getChannel();
                try {
                    container.writeContainer(channel);
                }
                catch (IOException ex) {
                    // A half-written file would be taken as the finished merge next time.
                    new File(mergedPath).delete();
                    throw ex;
                }
                finally {
                    channel.close();
                    randomAccessFile.close();
                }
                return mergedPath;
            }
            this.lastError = new Exception("Nothing to write to the file");
            return null;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.lastError = ex;
        }
        catch (NullPointerException ex) {
            ex.printStackTrace();
            this.lastError = ex;
        }
        return null;
    }
    
    // Picks the resolution whose video tracks have the longest total sample duration.
    private static String findLargestResolution(final HashMap<String, HashMap<String, LinkedList<Track>>> tracksByResolution) {
        String largest = "";
        long largestDuration = 0L;
        for (final String resolution : tracksByResolution.keySet()) {
            final List<Track> videoTracks = tracksByResolution.get(resolution).get("vide");
            if (videoTracks != null) {
                long totalDuration = 0L;
                final Iterator<Track> iterator = videoTracks.iterator();
                while (iterator.hasNext()) {
                    long trackDuration = 0L;
                    for (final long sampleDuration : iterator.next().getSampleDurations()) {
                        trackDuration += sampleDuration;
                    }
                    totalDuration += trackDuration;
                }
                // Strictly greater, so a group with zero video duration is never picked and "" is
                // returned when no group has video.
                if (totalDuration > largestDuration) {
                    largestDuration = totalDuration;
                    largest = resolution;
                }
            }
        }
        return largest;
    }
    
    @Override
    protected final Object doInBackground(final Object[] array) {
        return this.mergeItems();
    }
    
    @Override
    protected final void onPostExecute(final Object result) {
        // Runs on the main thread; an error wins over the result, and every null result comes with
        // lastError set.
        final String path = (String)result;
        if (this.lastError != null) {
            this.callback.onItemFailed(this.type, this.lastError);
            return;
        }
        this.callback.onItemReady(this.type, path);
    }
}

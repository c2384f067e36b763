/*
 * Keeps one recording session's files in a directory named after the session id, tracks them per
 * track type as numbered paths, and stores its state in data.json there. The constructor reads
 * that file back through restore, and save writes what toJson builds; only file names are stored,
 * so paths are rebuilt against the current directory. Recording callbacks from the encoder and
 * upload callbacks from its SessionUpload set status and are passed on to SessionListeners.
 * Callers get a finished file through addItemCallback, which may merge pieces in a MovieMergeTask
 * and trim the result before each queued callback fires once. clean deletes the directory unless
 * persist is set.
 */
package com.galvera.Galvera.session;

import com.galvera.Galvera.JsonUtils;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.communication.RecordingEvents;
import com.galvera.Galvera.communication.RecordingListener;
import com.galvera.Galvera.communication.upload.SessionUpload;
import com.galvera.Galvera.communication.upload.UploadItem;
import com.galvera.Galvera.communication.upload.UploadListener;
import com.galvera.Galvera.communication.upload.UploadManager;
import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.encoding.VideoEncoder;
import com.galvera.Galvera.model.FileStore;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AudioTrackStore implements RecordingListener, UploadListener
{
    public String                   sessionId;
    public JSONObject               clientMetadata;
    public JSONObject               developerMetadata;
    private Exception               lastError;
    /**
     * Paths per type, oldest first; getItems hands out these same lists, so callers that clear or
     * remove entries change this state.
     */
    public HashMap<AudioTrackType, ArrayList<String>> items;
    public SessionStatus            status;
    public SessionUpload            uploader;
    public VideoEncoder             encoder;
    /**
     * When true, clean leaves the directory and the uploader alone; onUploadStarted sets it and
     * onUploadCompleted clears it.
     */
    public boolean                  persist;
    /**
     * Taken from the shared counter by the no-argument constructor and again by each
     * stopRecording; the id-taking constructor leaves it at 0.
     */
    public int                      recordingId;
    
    /**
     * Shared by all instances; each use post-increments it.
     */
    private static int              sessionCounter = 0;
    /**
     * Callbacks waiting per type; each list is emptied right after it is notified, so a queued
     * callback fires once.
     */
    HashMap<AudioTrackType, ArrayList<ItemCallback>> itemCallbacks;
    /**
     * True while a merge for the type runs, so addItemCallback only queues further callbacks.
     */
    HashMap<AudioTrackType, Boolean> itemPending;
    /**
     * Set by clean; from then on save writes nothing.
     */
    boolean                         cleaned;
    Date                            createdDate;
    private boolean                 restored;
    /**
     * Next number per type for newItemPath; it is not saved, so a restored session numbers from 0
     * again.
     */
    private HashMap<AudioTrackType, Integer> itemCounters;
    /**
     * Seconds the screen track kept in trimAndNotify; -1 until a screen track has been measured.
     */
    private double                  trimmedSeconds = -1;
    ArrayList<SessionListener>      listeners      = new ArrayList<SessionListener>();

    protected AudioTrackStore() {
        this(UUID.randomUUID().toString());
        // Runs after the other constructor, so the random UUID gives the directory and the counter
        // gives the id.
        recordingId = sessionCounter++;
    }

    protected AudioTrackStore(final String sessionId) {
        this.sessionId = sessionId;
        this.createdDate = new Date();
        this.itemCounters = new HashMap<AudioTrackType,Integer>();
        this.items = new HashMap<AudioTrackType, ArrayList<String>>();
        this.itemCallbacks = new HashMap<AudioTrackType, ArrayList<ItemCallback>>();
        this.itemPending = new HashMap<AudioTrackType, Boolean>();
        // The uploader must exist before restore, which hands it the saved upload state.
        this.uploader = UploadManager.getUpload(this);
        this.uploader.addListener(this);
        this.status = SessionStatus.OPEN;
        this.clientMetadata = new JSONObject();
        this.developerMetadata = new JSONObject();
        this.restored = false;
        // Created first so the read below and later writes have a folder.
        FileStore.makeDirectories(getDirectory());
        // A missing file gives null, so a new session skips restore.
        String deserialized = FileStore.readText(this.getDirectory() + "/" + "data.json", false);
        if (deserialized != null) {
            try {
                this.restore(new JSONObject(deserialized));
            }
            catch (JSONException ex) {
                DeviceLog.error("Failed to deserialize session " + this.sessionId + ". " + ex.getMessage());
            }
        }
        // A data.json that parsed reaches clean() here with persist false in either branch, so its
        // directory is deleted, the uploader cancelled and the session marked cleaned; text that
        // does not parse never reaches restore, so neither branch runs.
        if (this.persist) {
            this.persist = false;
            this.clean();
        }
        else if (this.restored) {
            this.clean();
        }
        // Writes data.json for a new session; for a cleaned one save returns at once.
        this.save();
    }

    private void restore(final JSONObject jsonObject) {
        this.restored = true;
        try {
            // A missing key throws, is logged below, and leaves the fields read before it in
            // place.
            this.createdDate.setTime(jsonObject.getLong("created"));
            this.persist = jsonObject.getBoolean("persist");
            this.status = SessionStatus.valueOf(jsonObject.getString("status"));
            this.clientMetadata = jsonObject.getJSONObject("client_metadata");
            this.developerMetadata = jsonObject.getJSONObject("developer_metadata");
            this.uploader.restore(jsonObject.getJSONObject("upload"));
            final JSONObject itemsJson = jsonObject.getJSONObject("items");
            final Iterator<String> keys = itemsJson.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                final AudioTrackType type = AudioTrackType.valueOf(key);
                final ArrayList<String> list = new ArrayList<String>();
                final JSONArray paths = itemsJson.getJSONArray(key);
                for (int i = 0; i < paths.length(); ++i) {
                    final String path = paths.getString(i);
                    // Keeps only the part after the last slash and re-roots it; a saved
                    // "screen-1.mp4" has no slash, lastIndexOf gives -1 and substring(0) keeps the
                    // whole name, giving "<dir>/screen-1.mp4".
                    list.add(this.getDirectory() + "/" + path.substring(1 + path.lastIndexOf("/")));
                }
                this.items.put(type, list);
            }
        }
        catch (JSONException ex) {
            DeviceLog.error("Failed to deserialize " + this.sessionId + " from storage");
            ex.printStackTrace();
            // With persist off and restored set, the constructor's second branch still cleans.
            this.persist = false;
        }
    }

    /**
     * Clears the pending mark so the next addItemCallback starts fresh, then fires and drops each
     * queued callback for the type; with none queued only the mark changes.
     */
    final void notifyItemFailed(final AudioTrackType audioTrackType, final Exception error) {
        this.itemPending.put(audioTrackType, false);
        if (this.itemCallbacks.containsKey(audioTrackType)) {
            final ArrayList<ItemCallback> list = this.itemCallbacks.get(audioTrackType);
            for (final ItemCallback itemCallback : list) {
                itemCallback.onItemFailed(audioTrackType, error);
            }
            list.clear();
        }
    }

    /**
     * Same steps as notifyItemFailed, passing the ready path instead of the error.
     */
    final void notifyItemReady(final AudioTrackType audioTrackType, final String path) {
        this.itemPending.put(audioTrackType, false);
        if (this.itemCallbacks.containsKey(audioTrackType)) {
            final ArrayList<ItemCallback> list = this.itemCallbacks.get(audioTrackType);
            for (final ItemCallback itemCallback : list) {
                itemCallback.onItemReady(audioTrackType, path);
            }
            list.clear();
        }
    }

    /**
     * Cuts an mp4 or m4a item to its last maxSeconds by starting an ExportTask whose TrimCallback
     * gets the untrimmed path; in every other case, including a null path or a file that cannot be
     * read, it calls notifyItemReady with the path as given.
     */
    final void trimAndNotify(final AudioTrackType audioTrackType, final String path) {
        // 0, the default, turns trimming off.
        final int maxSeconds = GalveraNativeBridge.getInt("maxRecordingSecondsLength", 0);
        boolean trimming = false;
        if (maxSeconds > 0 && path != null && (audioTrackType.container.equals("mp4") || audioTrackType.container.equals("m4a"))) {
            // The export writes into a scratch type: MICROPHONE_TRIM_TMP for m4a, SCREEN_TRIM_TMP
            // for any mp4 type.
            final AudioTrackType tmpType = audioTrackType.container.equals("m4a") ? AudioTrackType.MICROPHONE_TRIM_TMP : AudioTrackType.SCREEN_TRIM_TMP;
            IsoFile isoFile = null;
            // An IOException leaves isoFile null, so the code falls through to the untrimmed
            // notify.
            try {
                isoFile = new IsoFile(path);
            }
            catch (IOException ex) {
            }
            if (isoFile != null && isoFile.getMovieBox() != null && isoFile.getMovieBox().getMovieHeaderBox() != null) {
                final MovieHeaderBox movieHeaderBox = isoFile.getMovieBox().getMovieHeaderBox();
                // Seconds from header units, e.g. 90000 at timescale 1000 gives 90.0.
                final double duration = (double) movieHeaderBox.getDuration() / movieHeaderBox.getTimescale();
                try {
                    isoFile.close();
                }
                catch (IOException ex) {
                }
                // Keep only the last maxSeconds; the microphone track follows the screen track's kept length.
                double trimStart = Math.max(duration - maxSeconds, 0.0);
                // With maxSeconds 30, a 45 s screen track gives trimStart 15 and trimmedSeconds 30
                // and exports 15 to 45; a 20 s one gives trimStart 0 and kept 20, so nothing is
                // cut and it notifies directly.
                if (audioTrackType == AudioTrackType.SCREEN) {
                    this.trimmedSeconds = duration - trimStart;
                }
                else if (this.trimmedSeconds < maxSeconds) {
                    trimStart = duration - this.trimmedSeconds;
                }
                final double keptSeconds = duration - trimStart;
                // Exports only when something is actually cut. This method then does not notify;
                // TrimCallback receives the untrimmed path.
                if (keptSeconds > 0.0 && duration > keptSeconds) {
                    new ExportTask(this, audioTrackType, tmpType, trimStart, duration, new TrimCallback(this, path, audioTrackType)).execute(new Void[0]);
                    trimming = true;
                }
            }
            else if (isoFile != null) {
                try {
                    isoFile.close();
                }
                catch (IOException ex) {
                }
            }
        }
        if (!trimming) {
            this.notifyItemReady(audioTrackType, path);
        }
    }

    /**
     * Replaces all items of the type with one copy of path, named with counter 0, e.g.
     * "screen-0.mp4". The path is returned and stays listed even when the copy fails.
     */
    final String finishItem(final AudioTrackType audioTrackType, final String path) {
        // Also resets the counter to 0, so newItemPath below names the copy with 0.
        this.clearItems(audioTrackType);
        final String itemPath = this.newItemPath(audioTrackType, 0);
        try {
            FileStore.copy(path, itemPath);
            return itemPath;
        }
        catch (IOException ioEx) {
            ioEx.printStackTrace();
            return itemPath;
        }
    }

    private void notifyUpdated() {
        for (final SessionListener sessionListener : listeners) {
            sessionListener.onUpdate(this);
        }
    }

    private void notifyCleaned() {
        for (final SessionListener sessionListener : listeners) {
            sessionListener.onClean(this);
        }
    }

    /**
     * Builds the data.json content; a JSONException returns whatever was put so far.
     */
    private JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            // restore does not read "id"; the directory already carries it.
            json.put("id", this.sessionId);
            // Epoch milliseconds, read back by restore through setTime.
            json.put("created", this.createdDate.getTime());
            json.put("persist", this.persist);
            json.put("status", this.status.name());
            json.put("client_metadata", this.clientMetadata);
            json.put("developer_metadata", this.developerMetadata);
            json.put("upload", this.uploader.toJson());
            final JSONObject itemsJson = new JSONObject();
            for (final AudioTrackType audioTrackType : this.items.keySet()) {
                final JSONArray jsonArray = new JSONArray();
                final Iterator<String> iterator = this.getItems(audioTrackType).iterator();
                while (iterator.hasNext()) {
                    final String path = iterator.next();
                    // Stores only the name after the last slash; restore re-roots it.
                    jsonArray.put(path.substring(path.lastIndexOf("/") + 1));
                }
                itemsJson.put(audioTrackType.name(), jsonArray);
            }
            json.put("items", itemsJson);
            return json;
        }
        catch (JSONException ex) {
            return json;
        }
    }

    /**
     * Prefers the trimmed screen file when one is listed, then the raw screen file; null when
     * neither type has entries.
     */
    public final AudioTrackType getPlayableItemType() {
        if (this.items.containsKey(AudioTrackType.SCREEN_TRIMMED) && this.getItems(AudioTrackType.SCREEN_TRIMMED).size() > 0) {
            return AudioTrackType.SCREEN_TRIMMED;
        }
        if (this.items.containsKey(AudioTrackType.SCREEN) && this.getItems(AudioTrackType.SCREEN).size() > 0) {
            return AudioTrackType.SCREEN;
        }
        return null;
    }

    /**
     * Goes through newItemPath with limit 0, so each call appends a new numbered entry, advances
     * the counter and deletes any file at that path; it does not look up an existing item.
     */
    public final String getItemPath(final AudioTrackType audioTrackType) {
        return this.newItemPath(audioTrackType, 0);
    }

    /**
     * Adds the next numbered path for the type, e.g. SCREEN with counter 2 gives
     * "<dir>/screen-2.mp4". When limit is above 0, the oldest entry and its file are dropped.
     */
    public final String newItemPath(final AudioTrackType audioTrackType, int limit) {
        final ArrayList<String> list;
        if (!this.items.containsKey(audioTrackType)) {
            list = new ArrayList<String>();
            this.items.put(audioTrackType, list);
        }
        else {
            list = this.items.get(audioTrackType);
        }
        int counter;
        if (this.itemCounters.containsKey(audioTrackType)) {
            counter = this.itemCounters.get(audioTrackType);
        }
        else {
            counter = 0;
        }
        // size is taken before the add. With limit 3, a list grows to 4 and then stays at 4: each
        // later call adds one and drops the oldest.
        final int size = list.size();
        // Underscores become hyphens and the name is lower-cased with an English locale so the
        // case mapping does not change with the device locale, e.g. MICROPHONE_TRIMMED at 1 gives
        // "microphone-trimmed-1.m4a".
        final String fileName = (audioTrackType.name().replaceAll("_", "-") + "-" + counter + "." + audioTrackType.container).toLowerCase(Locale.ENGLISH);
        final String path = this.getDirectory() + "/" + fileName;
        // Removes any file already at this name so the new item starts empty.
        FileStore.delete(path);
        list.add(path);
        this.itemCounters.put(audioTrackType, counter + 1);
        if (limit > 0 && size > limit) {
            FileStore.delete(list.get(0));
            list.remove(0);
        }
        return path;
    }

    /**
     * Queues the callback and, unless a merge for the type is running, resolves its file: one item
     * or a non-mergeable type goes straight to trimAndNotify with the first entry, an existing
     * merged file is reused, and otherwise a MovieMergeTask is started.
     */
    public final void addItemCallback(final AudioTrackType audioTrackType, final ItemCallback itemCallback) {
        final ArrayList<ItemCallback> list;
        if (!this.itemCallbacks.containsKey(audioTrackType)) {
            list = new ArrayList<ItemCallback>();
            this.itemCallbacks.put(audioTrackType, list);
        }
        else {
            list = this.itemCallbacks.get(audioTrackType);
        }
        list.add(itemCallback);
        // A missing mark counts as not pending.
        if (!this.itemPending.containsKey(audioTrackType) || !this.itemPending.get(audioTrackType)) {
            if (this.getItems(audioTrackType).size() == 1 || !audioTrackType.mergeable) {
                this.trimAndNotify(audioTrackType, this.getItems(audioTrackType).get(0));
                return;
            }
            final String mergedPath = this.getDirectory() + "/" + audioTrackType.getMergedFileName();
            // The output of an earlier merge is reused when present, with no new merge.
            if (FileStore.getFile(mergedPath).exists()) {
                this.trimAndNotify(audioTrackType, mergedPath);
                return;
            }
            // Marked before the task starts so callbacks added meanwhile are only queued.
            this.itemPending.put(audioTrackType, true);
            new MovieMergeTask(this, audioTrackType, new MergeCallback(this)).execute(new Void[0]);
        }
    }

    /**
     * Paths not in the list are ignored. Removing the newest item needs the type's counter to exist,
     * because unboxing a missing one throws NullPointerException.
     */
    public final void removeItemPath(final AudioTrackType audioTrackType, final String path) {
        final ArrayList<String> items = this.getItems(audioTrackType);
        if (items.indexOf(path) >= 0) {
            FileStore.delete(path);
            // Only the newest item gives its number back; an older one's number would name a
            // still-listed item.
            if (items.indexOf(path) == items.size() - 1) {
                // With screen-0 and screen-1 listed and counter 2, removing screen-1 sets the
                // counter to 1, so the next newItemPath reuses screen-1.
                this.itemCounters.put(audioTrackType, this.itemCounters.get(audioTrackType) - 1);
            }
            items.remove(path);
        }
    }

    public final void addListener(final SessionListener sessionListener) {
        this.listeners.add(sessionListener);
    }

    @Override
    public final void onRecordingStopped(final VideoEncoder videoEncoder) {
        // Detaches and releases the given encoder, clearing the field only when it is this
        // session's current one.
        if (videoEncoder != null) {
            videoEncoder.setListener(null);
            VideoEncoder.release(videoEncoder.handle);
            if (videoEncoder == this.encoder) {
                this.encoder = null;
            }
        }
        GalveraNativeBridge.setBoolean("encoding", false);
        // The native keep-current-session flag suppresses the listeners' onRecordingStopped; save
        // and onUpdate still run.
        if (!GalveraNativeBridge.getBoolean("keep-current-session", false)) {
            for (final SessionListener sessionListener : this.listeners) {
                sessionListener.onRecordingStopped(this);
            }
        }
        this.save();
        this.notifyUpdated();
    }

    public final void mergeClientMetadata(final JSONObject jsonObject) {
        this.clientMetadata = JsonUtils.merge(this.clientMetadata, jsonObject);
    }

    /**
     * Returns the stored list itself when present, so changes by callers stick; otherwise a new
     * empty list that is not stored, so adding to it has no effect.
     */
    public final ArrayList<String> getItems(final AudioTrackType audioTrackType) {
        if (this.items.containsKey(audioTrackType)) {
            return this.items.get(audioTrackType);
        }
        return new ArrayList<String>();
    }

    public final void stopRecording() {
        // Valid only from RECORDING; any other status is logged and ignored.
        if (this.status != SessionStatus.RECORDING) {
            DeviceLog.error("Can't stop recording while session status is " + this.status.name().toLowerCase());
            return;
        }
        this.recordingId = AudioTrackStore.sessionCounter++;
        if (this.encoder != null) {
            final VideoEncoder encoder = this.encoder;
            if (encoder.surface != null && encoder.recorder != null) {
                // The recorder is only flagged STOPPING here; status moves to STOPPED below
                // without waiting for it.
                encoder.recorder.state = VideoEncoder.State.STOPPING;
            }
        }
        else {
            DeviceLog.warn("Encoder is NULL");
        }
        this.status = SessionStatus.STOPPED;
        final String screenPath = this.getDirectory() + "/screen-0.mp4";
        // A screen file of 100 bytes or less is not reported as recorded.
        if (FileStore.exists(screenPath) && FileStore.length(screenPath) > 100L) {
			RecordingEvents.notifyVideoRecorded();
        }
    }

    public final void close() {
        // A second call returns at once; a recording session is stopped first, then status is
        // CLOSED before each listener gets onClose.
        if (this.status == SessionStatus.CLOSED) {
            return;
        }
        if (this.status == SessionStatus.RECORDING) {
            this.stopRecording();
        }
        this.status = SessionStatus.CLOSED;
        final Iterator<SessionListener> iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onClose(this);
        }
    }

    /**
     * Deletes each file of the type, empties the stored list and resets the counter to 0; for a
     * type with no list the clear hits a throwaway list and only the counter changes.
     */
    public final void clearItems(final AudioTrackType audioTrackType) {
        final Iterator<String> iterator = this.getItems(audioTrackType).iterator();
        while (iterator.hasNext()) {
            FileStore.delete(iterator.next());
        }
        this.getItems(audioTrackType).clear();
        this.itemCounters.put(audioTrackType, 0);
    }

    public final void save() {
        // After clean, no data.json is written.
        if (this.cleaned) {
            return;
        }
        FileStore.writeText(this.getDirectory() + "/" + "data.json", this.toJson().toString());
    }

    protected final String getDirectory() {
        return SessionFiles.getRootDirectory() + "/" + this.sessionId;
    }

    /**
     * Builds the status snapshot for upload reporting; any exception returns what was put so far,
     * possibly only the id.
     */
    public final JSONObject toUploadJson() {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", this.sessionId);
            final JSONObject data = new JSONObject();
            data.put("date", this.createdDate.getTime());
            data.put("persist", this.persist);
            data.put("upload_status", this.uploader.status.name().toLowerCase());
            // Progress as a whole percent, e.g. 0.426 rounds to 43.
            data.put("upload_percentage", Math.round(100.0 * this.uploader.getProgress()));
            data.put("upload_bytes_completed", this.uploader.getBytesCompleted());
            data.put("upload_bytes_total", this.uploader.getBytesTotal());
            if (this.status == SessionStatus.ERROR) {
                data.put("upload_error", this.lastError.toString());
            }
            if (this.uploader.video != null) {
                data.put("video", this.uploader.video.toJson());
            }
            if (this.developerMetadata != null) {
                data.put("developer_metadata", this.developerMetadata);
            }
            if (this.clientMetadata != null) {
                data.put("client_metadata", this.clientMetadata);
            }
            final JSONObject uploadMetadata = new JSONObject();
            // Iterates a shallow copy, so changes the uploader makes to its own list do not
            // disturb this loop.
            final Iterator iterator = ((ArrayList)this.uploader.items.clone()).iterator();
            while (iterator.hasNext()) {
                final UploadItem item = (UploadItem)iterator.next();
                final JSONObject itemJson = new JSONObject();
                itemJson.put("upload_bytes_completed", item.bytesCompleted);
                itemJson.put("upload_bytes_total", item.bytesTotal);
                if (item.response != null) {
                    itemJson.put("upload_response", item.response);
                }
                itemJson.put("upload_status", item.status.name().toLowerCase());
                // Keyed by the item type's file name, so two items of one type share a key and the
                // later one wins.
                uploadMetadata.put(item.type.fileName, itemJson);
            }
            data.put("upload_metadata", uploadMetadata);
            jsonObject.put("data", data);
            jsonObject.put("uploading", this.status == SessionStatus.UPLOADING);
            return jsonObject;
        }
        catch (Exception ex) {
            return jsonObject;
        }
    }

    public final void clean() {
        // An open session is closed first; while persist is set nothing else happens, so an upload
        // in progress keeps its files.
        if (this.status == SessionStatus.OPEN) {
            this.close();
        }
        if (!this.persist) {
            FileStore.deleteDirectory(this.getDirectory());
            this.uploader.cancel();
            this.cleaned = true;
            this.notifyCleaned();
            // Listeners are dropped after onClean, so later events reach none.
            this.listeners.clear();
        }
    }

    @Override
    public final void onRecordingStarted() {
        this.status = SessionStatus.RECORDING;
        GalveraNativeBridge.setBoolean("encoding", true);
        // The native had-keep-current-session flag suppresses onRecordingStarted; status, save and
        // onUpdate happen regardless.
        if (!GalveraNativeBridge.getBoolean("had-keep-current-session", false)) {
            for (final SessionListener sessionListener : this.listeners) {
                sessionListener.onRecordingStarted(this);
            }
        }
        this.save();
        this.notifyUpdated();
    }

    @Override
    public final void onItemUploadCompleted(final UploadItem item) {
        this.notifyUpdated();
    }

    @Override
    public final void onItemUploadFailed(final UploadItem item, final Exception lastError) {
        // Records the error without changing status; toUploadJson reports it only once status is
        // ERROR.
        this.lastError = lastError;
        this.notifyUpdated();
    }

    @Override
    public final void onItemUploadProgress(final UploadItem item) {
        this.notifyUpdated();
    }

    @Override
    public final void onUploadCompleted(final SessionUpload upload) {
        this.status = SessionStatus.UPLOADED;
        // Clearing persist lets a later clean delete the uploaded files.
        this.persist = false;
        this.save();
        this.notifyUpdated();
    }

    @Override
    public final void onUploadFailed(final SessionUpload upload, final Exception lastError) {
        this.lastError = lastError;
        // Not saved here, so data.json keeps the previous status until the next save.
        this.status = SessionStatus.ERROR;
        this.notifyUpdated();
    }

    @Override
    public final void onUploadProgress(final SessionUpload upload) {
        this.notifyUpdated();
    }

    @Override
    public final void onUploadSessionReceived(final SessionUpload upload) {
        this.notifyUpdated();
    }

    @Override
    public final void onUploadStarted(final SessionUpload upload) {
        this.status = SessionStatus.UPLOADING;
        // Keeps the files through clean while the upload runs, and is written out at once.
        this.persist = true;
        this.save();
        this.notifyUpdated();
    }
}

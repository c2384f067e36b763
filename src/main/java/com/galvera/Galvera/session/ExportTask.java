package com.galvera.Galvera.session;

import android.os.AsyncTask;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.model.FileStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Cuts the seconds from start to end out of a type's item (its merged file when there is one) into
 * a new item of the target type, off the main thread. A video track is cut from the sync sample at
 * or before the start. The listener gets onExportStep(target, path), or onExportEmpty when nothing
 * falls in the range or the item can't be read.
 */
public final class ExportTask extends AsyncTask<Void, Void, String>
{
	private final AudioTrackStore store;
	private final AudioTrackType source;
	private final AudioTrackType target;
	private final double startSec;
	private final double endSec;
	private final ExportListener listener;
	private String inPath;
	private String tmpPath;

	public ExportTask(AudioTrackStore store, AudioTrackType source, AudioTrackType target, double startSec, double endSec, ExportListener listener)
	{
		this.store = store;
		this.source = source;
		this.target = target;
		this.startSec = startSec;
		this.endSec = endSec;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute()
	{
		// Runs on the main thread before the background work, so the store is read there.
		String merged = store.getDirectory() + "/" + source.getMergedFileName();
		// A mergeable type uses its merged file if one exists, else the first item. The result is
		// null when there are none.
		inPath = source.mergeable && FileStore.exists(merged) ? merged : store.getItems(source).isEmpty() ? null : store.getItems(source).get(0);
		// The cut is written here first and renamed into place only after it succeeds.
		tmpPath = store.getDirectory() + "/" + target.name().toLowerCase() + "-export.tmp";
	}

	@Override
	protected String doInBackground(Void... params)
	{
		if (inPath == null)
		{
			return null;
		}
		try
		{
			Movie movie = MovieCreator.build(inPath);
			Movie cut = new Movie();
			cut.setMatrix(movie.getMatrix());
			for (Track track : movie.getTracks())
			{
				long[] durations = track.getSampleDurations();
				long timescale = track.getTrackMetaData().getTimescale();
				// Seconds to track ticks: 2.5 s at timescale 90000 is 225000.
				long startTicks = Math.round(startSec * timescale);
				long endTicks = Math.round(endSec * timescale);
				// Both start past the last sample; left that way, the track yields nothing.
				int first = durations.length;
				int end = durations.length;
				long time = 0;
				for (int i = 0; i < durations.length; i++)
				{
					// first is the first sample starting at or after startTicks; end is the first
					// starting at or after endTicks. The cut is [first, end). Example: 1000-tick
					// samples, start 2500, end 5000 gives first 3, end 5.
					if (first == durations.length && time >= startTicks)
					{
						first = i;
					}
					if (time >= endTicks)
					{
						end = i;
						break;
					}
					time += durations[i];
				}
				long[] sync = track.getSyncSamples();
				// Video must begin on a sync sample to decode. Without a sync table every sample
				// is a sync sample, and first stays.
				if (sync != null && sync.length > 0 && first < end)
				{
					// Sync sample numbers start at 1.
					int at = Arrays.binarySearch(sync, first + 1);
					// A miss gives -(insertion point) - 1, so -at - 2 is the last sync before it;
					// max(0) falls back to the first. Example: sync {1, 31, 61}, first 44 gives at
					// -3, sync[1] = 31, first 30.
					first = (int) (at >= 0 ? sync[at] : sync[Math.max(0, -at - 2)]) - 1;
				}
				// A track with nothing in range is dropped; if all are dropped, nothing is
				// written.
				if (first < end)
				{
					cut.addTrack(new CroppedTrack(track, first, end));
				}
			}
			if (cut.getTracks().isEmpty())
			{
				return null;
			}
			Container container = new DefaultMp4Builder().build(cut);
			try (FileOutputStream out = new FileOutputStream(tmpPath))
			{
				container.writeContainer(out.getChannel());
			}
			return tmpPath;
		}
		catch (Exception e)
		{
			// Any failure reports as empty, like an empty range.
			DeviceLog.error("Export of " + inPath + " failed: " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String written)
	{
		if (written == null)
		{
			listener.onExportEmpty();
			return;
		}
		// Runs on the main thread; the temp file becomes a new item of the target type.
		String path = store.newItemPath(target, 0);
		new File(written).renameTo(new File(path));
		listener.onExportStep(target, path);
	}
}

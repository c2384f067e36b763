/*
 * Drives the editor's trim overlay: a range slider whose two handles mark a start and an end
 * fraction of the video, a playhead thumb, elapsed and remaining time labels, and trim and undo
 * buttons. Slider and scrub callbacks pause playback, set ignoreProgress so position updates leave
 * the thumb alone, and seek through seekTo, which throttles seeks with lastSeekTime and
 * seekPending until onSeekComplete clears the flag. Pressing trim turns the handle fractions into
 * seconds and queues one (source, trimmed) track-type pair per eligible recording. startExport
 * then runs an ExportTask for each pair in turn, and the view enters the trimmed state once the
 * queue is empty. Undo clears the trimmed tracks and reopens the untrimmed screen recording. The
 * constructor can detect a session that is already trimmed, but the event announcing it waits for
 * onPlayerAttached.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.EventBridge;
import com.galvera.Galvera.session.AudioTrackStore;
import com.galvera.Galvera.session.AudioTrackStoreProvider;
import com.galvera.Galvera.session.AudioTrackType;
import com.galvera.Galvera.session.ExportListener;
import com.galvera.Galvera.session.ExportTask;
import com.coremedia.iso.IsoFile;
import com.galvera.Galvera.view.videoplayer.EditorPlayerView;
import com.galvera.Galvera.view.videoplayer.BaseView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;
import com.galvera.Galvera.view.videoplayer.GalveraRangeSlider;
import com.googlecode.mp4parser.FileDataSourceImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public final class EditorTrimmer extends BaseView implements GalveraRangeSlider.SliderListener {
   private View container;
   private int updateIntervalMs;
   private int seekIntervalMs;
   /**
    * While true, position callbacks neither move the thumb nor trigger the end-of-range reset, so
    * a scrub is not overwritten by playback progress; scrub callbacks set it, and slider releases
    * and onPlaybackStopped clear it.
    */
   private boolean ignoreProgress;
   private boolean wasPlayingBeforeDrag;
   private long lastSeekTime;
   /**
    * Set whenever a seek is issued and cleared in onSeekComplete; while it is set, unforced seeks
    * are refused.
    */
   private boolean seekPending;
   private long nextLabelUpdate;
   /**
    * Whether the latest handle-drag seek went through; when it was throttled, the release issues a
    * forced seek so the playhead still lands on the handle.
    */
   private boolean handleSeekAccepted;
   /**
    * The same flag for the playhead thumb: recorded on press and read on slider release.
    */
   private boolean thumbSeekAccepted;
   /**
    * Consumed once in onPlayerAttached, after which it stays false.
    */
   private boolean openedTrimmed;
   public GalveraRangeSlider rangeSlider;
   TextView elapsedTextView;
   TextView leftTimeTextView;
   ImageButton trimButton;
   ImageButton undoTrimButton;

   public EditorTrimmer(Context context) {
      super(context);
      this.updateIntervalMs = 500;
      this.seekIntervalMs = 220;
      this.lastSeekTime = 0L;
      this.wasPlayingBeforeDrag = false;
      this.addAutoShowState(PlayerState.ERROR);
      this.addAutoShowState(PlayerState.IDLE);
      this.container = this.inflate(R.layout.galvera_editor_trimmer);
      this.rangeSlider = (GalveraRangeSlider)this.container.findViewById(R.id.editorRangeSlider);
      this.rangeSlider.setAllowMinMaxExceedValue(true);
      this.rangeSlider.setListener(this);
      this.elapsedTextView = (TextView)this.container.findViewById(R.id.editorTimeElapsedTextView);
      this.leftTimeTextView = (TextView)this.container.findViewById(R.id.editorTimeLeftTextView);
      this.trimButton = (ImageButton)this.container.findViewById(R.id.editorTrimButton);
      this.trimButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            // Disabled at once so a second tap cannot start another export while this one runs.
            v.setEnabled(false);
            EventBridge.sendEvent(hostPlayer, "trimButtonPressed");
            AudioTrackStore session = ((EditorPlayerView)hostPlayer).getSession();
            // Trimming starts only when none of the three trimmed track lists has entries; with a
            // null session the tap does nothing except disable the button.
            if (session != null && session.getItems(AudioTrackType.CAMERA_TRIMMED).size() <= 0 && session.getItems(AudioTrackType.MICROPHONE_TRIMMED).size() <= 0 && session.getItems(AudioTrackType.SCREEN_TRIMMED).size() <= 0) {
               // Handles hold fractions of the duration and getDuration is in milliseconds, so
               // dividing by 1000 gives seconds: a 60000 ms video with handles at 0.25 and 0.75
               // gives startTime 15.0 and endTime 45.0.
               double startTime = (hostPlayer.getDuration() * rangeSlider.getMinValue()) / 1000.0F;
               double endTime = (hostPlayer.getDuration() * rangeSlider.getMaxValue()) / 1000.0F;
               final ArrayList pendingClips = new ArrayList();
               if (session.getItems(AudioTrackType.CAMERA).size() > 0) {
                  // Only the first camera recording is measured, and it is left out when less than
                  // 2 seconds of it remain after startTime; a 10.5 s track with startTime 9.0
                  // leaves 1.5 and is skipped.
                  double trackLength = readTrackLength(session.getItems(AudioTrackType.CAMERA).get(0).toString());
                  if (trackLength - startTime < 2) {
                     new StringBuilder("Facecam commentary length is under 2 seconds. Duration: ").append(trackLength - startTime);
                  } else {
                     pendingClips.add(new Pair(AudioTrackType.CAMERA, AudioTrackType.CAMERA_TRIMMED));
                  }
               }

               if (session.getItems(AudioTrackType.MICROPHONE).size() > 0) {
                  // The same 2-second rule applies to the first microphone recording.
                  double trackLength = readTrackLength(session.getItems(AudioTrackType.MICROPHONE).get(0).toString());
                  if (trackLength - startTime < 2) {
                     new StringBuilder("Microphone commentary length is under 2 seconds. Duration: ").append(trackLength - startTime);
                  } else {
                     pendingClips.add(new Pair(AudioTrackType.MICROPHONE, AudioTrackType.MICROPHONE_TRIMMED));
                  }
               }

               // The screen recording is queued without any length check.
               if (session.getItems(AudioTrackType.SCREEN).size() > 0) {
                  pendingClips.add(new Pair(AudioTrackType.SCREEN, AudioTrackType.SCREEN_TRIMMED));
               }

               // When every commentary track is too short and there is no screen track, nothing is
               // exported and the trim button stays disabled.
               if (pendingClips.size() > 0) {
                  EditorTrimmer.this.startExport(pendingClips, startTime, endTime);
               }
            }

         }
      });
      this.trimButton.setEnabled(false);
      this.trimButton.setAlpha(0.3F);
      this.undoTrimButton = (ImageButton)this.container.findViewById(R.id.editorUndoTrimButton);
      this.undoTrimButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            // The trim button returns dimmed and disabled; moving a handle re-enables it through
            // updateTrimButton.
            trimButton.setVisibility(View.VISIBLE);
            trimButton.setAlpha(0.3F);
            trimButton.setEnabled(false);
            undoTrimButton.setVisibility(View.GONE);
            AudioTrackStore store = AudioTrackStoreProvider.getStore();
            if (store != null) {
               store.clearItems(AudioTrackType.SCREEN_TRIMMED);
               store.clearItems(AudioTrackType.CAMERA_TRIMMED);
               store.clearItems(AudioTrackType.MICROPHONE_TRIMMED);
            }

            EditorPlayerView editorPlayerView = (EditorPlayerView)hostPlayer;
            // Without a screen recording, the player is not reopened and its trimmed flag is left
            // as it was.
            if (editorPlayerView.session.getItems(AudioTrackType.SCREEN).size() > 0) {
               editorPlayerView.trimmed = false;
               editorPlayerView.setTrimmed(editorPlayerView.trimmed);
               // The player reloads the first untrimmed screen recording.
               editorPlayerView.openVideo(editorPlayerView.session.getItems(AudioTrackType.SCREEN).get(0), false, 0);
            }

            EventBridge.sendEvent(hostPlayer, "undoTrimButtonPressed");
         }
      });
      // Enter the trimmed state when a commentary track exists and the screen track is already trimmed
      AudioTrackStore store = AudioTrackStoreProvider.getStore();
      // Picks the first non-empty list in the order camera trimmed, camera, microphone trimmed,
      // microphone; only whether one was found is used below.
      AudioTrackType sourceType = null;
      if (store.items.containsKey(AudioTrackType.CAMERA_TRIMMED) && store.getItems(AudioTrackType.CAMERA_TRIMMED).size() > 0) {
         sourceType = AudioTrackType.CAMERA_TRIMMED;
      } else if (store.items.containsKey(AudioTrackType.CAMERA) && store.getItems(AudioTrackType.CAMERA).size() > 0) {
         sourceType = AudioTrackType.CAMERA;
      } else if (store.items.containsKey(AudioTrackType.MICROPHONE_TRIMMED) && store.getItems(AudioTrackType.MICROPHONE_TRIMMED).size() > 0) {
         sourceType = AudioTrackType.MICROPHONE_TRIMMED;
      } else if (store.items.containsKey(AudioTrackType.MICROPHONE) && store.getItems(AudioTrackType.MICROPHONE).size() > 0) {
         sourceType = AudioTrackType.MICROPHONE;
      }

      // A camera track together with a trimmed screen track qualifies; a trimmed screen track
      // without any commentary track does not.
      if ((sourceType != null ? store.getItems(AudioTrackType.SCREEN_TRIMMED).size() != 0 : false)) {
         // Left enabled but hidden, the same state onExportStep leaves after a finished trim.
         this.trimButton.setEnabled(true);
         this.trimButton.setVisibility(View.GONE);
         this.undoTrimButton.setVisibility(View.VISIBLE);
         // No player is set yet: onPlayerAttached tells it.
         this.openedTrimmed = true;
      }

      this.seekPending = false;
      this.ignoreProgress = false;
   }

   @Override
   public final String getOverlayName() {
      return "trimmer";
   }

   @Override
   public final View getView() {
      return this.container;
   }

   @Override
   public final void onPlayerAttached(GalveraGenericVideoPlayerView player) {
      // The container matches the parent's width and wraps its height, pinned to the bottom of
      // the player.
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      this.container.setLayoutParams(params);
      // Asks the slider to lay itself out again against the container's new parameters.
      this.rangeSlider.requestLayout();
      if (this.openedTrimmed) {
         this.openedTrimmed = false;
         ((EditorPlayerView)hostPlayer).refreshTrimState();
         EventBridge.sendEvent(hostPlayer, "enterTrimmedState");
      }
   }

   @Override
   public final void onMinHandleMoved(GalveraRangeSlider slider) {
      // The playhead jumps to the dragged handle, so the player previews the frame at the new trim
      // edge.
      slider.setValue(slider.getMinValue());
      this.handleSeekAccepted = this.seekTo(slider.getValue(), false);
      // Rechecked on every handle move, so moving a handle away from the full range enables
      // trimming.
      this.updateTrimButton();
   }

   @Override
   public final void onMaxHandleMoved(GalveraRangeSlider slider) {
      slider.setValue(slider.getMaxValue());
      // Either handle's release comes to onMinHandleReleased, which reads this result.
      this.handleSeekAccepted = this.seekTo(slider.getValue(), false);
      this.updateTrimButton();
   }

   @Override
   public final void onMinHandleReleased(GalveraRangeSlider slider) {
      // Forced seek, so a drag whose last seek was throttled still ends with the playhead on the
      // handle.
      if(!this.handleSeekAccepted) {
         this.seekTo(slider.getValue(), true);
      }

      this.ignoreProgress = false;
   }

   @Override
   public final void onSliderReleased(GalveraRangeSlider slider) {
      if(!this.thumbSeekAccepted) {
         this.seekTo(slider.getValue(), true);
      }

      // Resumes only when onScrubStart found playback running.
      if(this.wasPlayingBeforeDrag) {
         this.hostPlayer.play();
      }

      this.ignoreProgress = false;
   }

   @Override
   public final void onSliderPressed(GalveraRangeSlider slider) {
      // The thumb's press seeks right away; a refusal here is made up by the forced seek on
      // release.
      this.thumbSeekAccepted = this.seekTo(slider.getValue(), false);
   }

   @Override
   public final void onScrubStart() {
      // Records whether playback was running so the slider release can resume it.
      if(this.hostPlayer.isPlaying()) {
         this.wasPlayingBeforeDrag = true;
         this.hostPlayer.pause();
      } else {
         this.wasPlayingBeforeDrag = false;
      }

      this.ignoreProgress = true;
   }

   @Override
   public final void onScrubContinue() {
      // Each further scrub callback pauses playback again if it is running and keeps
      // ignoreProgress set; only the release callbacks and onPlaybackStopped clear it.
      if(this.hostPlayer.isPlaying()) {
         this.hostPlayer.pause();
      }

      this.ignoreProgress = true;
   }

   @Override
   public final void onScrubEnd() {
      if(this.hostPlayer.isPlaying()) {
         this.hostPlayer.pause();
      }

      this.ignoreProgress = true;
   }

   @Override
   public final void onPlayerStateChanged(GalveraGenericVideoPlayerView player, PlayerState newState) {
      super.onPlayerStateChanged(player, newState);
      if (newState == PlayerState.PREPARED) {
         // Seconds: a video under 10 seconds gets neither the min/max buttons nor the trim button.
         float duration = player.getDuration() / 1000.0F;
         boolean longEnough = duration >= 10.0F;
         // In the trimmed state the trim controls stay hidden.
         boolean inTrimmedState = ((EditorPlayerView) player).trimmed;
         this.rangeSlider.setShowMinMaxButtons(longEnough && !inTrimmedState);
         this.trimButton.setVisibility(!longEnough || inTrimmedState ? View.GONE : View.VISIBLE);
         this.trimButton.setAlpha(0.3F);
         // The minimum selection is the fraction of the video equal to 4.01 seconds, kept between
         // 0.025 and 1: a 60 s video gives about 0.0668, a 300 s video falls to 0.025 (7.5 s), and
         // a 3 s video takes 1.0, the whole clip.
         float recommendedMinDurationPercentage = 4.01F / duration;
         float defaultMinDuration;
         if (duration < 4.01F) {
            defaultMinDuration = 1.0F;
         } else if (recommendedMinDurationPercentage > 0.025F) {
            defaultMinDuration = Math.min(recommendedMinDurationPercentage, 1.0F);
         } else {
            defaultMinDuration = 0.025F;
         }

         this.rangeSlider.setMinSelection(defaultMinDuration);
      }
   }

   @Override
   public final void onPlayerPosition(final GalveraGenericVideoPlayerView player, final int position, final int duration) {
      if (!ignoreProgress) {
         // Position and duration share units, so the thumb sits at their ratio: 30000 of 60000
         // places it at 0.5.
         float progressPercentage = (float) position / (float) duration;
         this.rangeSlider.setValue(progressPercentage);
         // When the thumb reaches or passes the right handle, playback is reset; the reset is
         // posted to the container's message queue rather than run inside this callback.
         if (progressPercentage >= rangeSlider.getMaxValue()) {
            final EditorPlayerView editorView = (EditorPlayerView) player;
            this.container.post(new Runnable() {
               @Override
               public final void run() {
                  editorView.resetPlayback();
               }
            });
         }
      }

      // nextLabelUpdate holds the earliest time of the next label refresh, so the time labels
      // change at most every updateIntervalMs (500 ms).
      if (System.currentTimeMillis() >= this.nextLabelUpdate) {
         this.container.post(new Runnable() {
            @Override
            public final void run() {
               if (elapsedTextView != null) {
                  // Integer division truncates: a position of 125900 ms shows as 02:05, and with a
                  // duration of 180000 the remaining 54100 ms shows as -00:54.
                  int minutes = position / 1000 / 60;
                  int seconds = position / 1000 % 60;
                  elapsedTextView.setText(String.format("%02d:%02d", minutes, seconds));
               }

               if (leftTimeTextView != null) {
                  int timeLeft = duration - position;
                  int minutes = timeLeft / 1000 / 60;
                  int seconds = timeLeft / 1000 % 60;
                  leftTimeTextView.setText(String.format("-%02d:%02d", minutes, seconds));
               }
            }
         });
         // The next refresh time is stamped when the update is posted, not when it runs.
         this.nextLabelUpdate = System.currentTimeMillis() + this.updateIntervalMs;
      }
   }

   @Override
   public final void onPlaybackStopped() {
      ((EditorPlayerView)this.hostPlayer).resetPlayback();
      this.ignoreProgress = false;
   }

   @Override
   public final void onSeekComplete(GalveraGenericVideoPlayerView player) {
      super.onSeekComplete(player);
      // After a completed seek none is outstanding, so the next seek is not blocked.
      this.seekPending = false;
   }

   // Seeks at most once per seekIntervalMs; a pending seek blocks further ones unless ignoreSeekPending is set
   private boolean seekTo(float progressPercentage, boolean ignoreSeekPending) {
      boolean seekAccepted = true;
      // Seeks are throttled to one per seekIntervalMs (220 ms) so dragging a handle does not flood
      // the player; the forced seek of a release is not, so the playhead ends where it was let go.
      if (ignoreSeekPending || !this.seekPending && System.currentTimeMillis() >= this.lastSeekTime + this.seekIntervalMs) {
         this.seekPending = true;
         // The fraction scales the duration in milliseconds and is truncated to an int: 0.5 of
         // 60000 seeks to 30000.
         this.hostPlayer.seekTo((int)(hostPlayer.getDuration() * progressPercentage));
         // Stamped after the call, so the interval counts from when the seek was issued.
         this.lastSeekTime = System.currentTimeMillis();
      } else {
         seekAccepted = false;
      }

      return seekAccepted;
   }

   // A commentary track's length in seconds; one that cannot be read has no length, so it is left
   // out of the trim.
   private static double readTrackLength(String path) {
      FileDataSourceImpl source = null;

      try {
         // A missing file leaves source null, which makes the length 0.
         source = new FileDataSourceImpl(new File(path));
      } catch (FileNotFoundException e) {
         e.printStackTrace();
      }

      IsoFile isoFile = null;

      try {
         // A missing file leaves no source to read.
         isoFile = source == null ? null : new IsoFile(source);
      } catch (IOException e) {
         e.printStackTrace();
      }

      // Duration over timescale gives seconds: 90000 units at a timescale of 1000 is 90.0 s;
      // without a parsed file or movie box the length is 0.
      double trackLength = isoFile == null || isoFile.getMovieBox() == null ? 0 : (double)isoFile.getMovieBox().getMovieHeaderBox().getDuration() / (double)isoFile.getMovieBox().getMovieHeaderBox().getTimescale();
      // The source is closed whether or not parsing succeeded.
      closeSource(source);
      return trackLength;
   }

   // Lets go of the file a track's length was read from.
   private static void closeSource(FileDataSourceImpl source) {
      if (source != null) {
         try {
            source.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }

   private void updateTrimButton() {
      // True only at the full range with a minimum selection of 1.0, which is the case for videos
      // under 4.01 s, so such a video can never be trimmed.
      boolean cancelOutMinMax = this.rangeSlider.getMaxValue() == 1.0F && this.rangeSlider.getMinValue() == 0.0F && this.rangeSlider.getMinSelection() == 1.0F;
      // The button changes only on a transition, and its alpha follows its enabled state.
      if(!this.trimButton.isEnabled() && !cancelOutMinMax) {
         this.trimButton.setEnabled(true);
         this.trimButton.setAlpha(1.0F);
      } else if(this.trimButton.isEnabled() && cancelOutMinMax) {
         this.trimButton.setEnabled(false);
         this.trimButton.setAlpha(0.3F);
      }

   }

   // Exports the pending clips one at a time; each finished export starts the next
   @TargetApi(5)
   private void startExport(final ArrayList<Pair<AudioTrackType, AudioTrackType>> pendingClips, final double startTime, final double endTime) {
      // The session is read again for each clip, and a null session ends the chain with the button
      // left as it is.
      AudioTrackStore store = ((EditorPlayerView) hostPlayer).getSession();
      if (store != null && pendingClips != null && pendingClips.size() > 0) {
         // The head pair is removed before its export starts, so the listener sees only the clips
         // that remain.
         final Pair<AudioTrackType, AudioTrackType> exportClip = pendingClips.get(0);
         pendingClips.remove(0);
         ExportListener listener = new ExportListener() {
            @Override
            public final void onExportStep(AudioTrackType type, String outPath) {
               // Each finished clip starts the next one; after the last, the handles return to the
               // full range, the min/max buttons hide, and undo replaces trim.
               if (pendingClips.size() > 0) {
                  startExport(pendingClips, startTime, endTime);
               } else {
                  rangeSlider.setMinValue(0.0F);
                  rangeSlider.setMaxValue(1.0F);
                  rangeSlider.setShowMinMaxButtons(false);
                  trimButton.setEnabled(true);
                  trimButton.setVisibility(View.GONE);
                  undoTrimButton.setVisibility(View.VISIBLE);
                  ((EditorPlayerView) hostPlayer).refreshTrimState();
                  EventBridge.sendEvent(hostPlayer, "enterTrimmedState");
               }
            }

            @Override
            @TargetApi(11)
            public final void onExportEmpty() {
               // The button is restored only when no further clips are queued to export; else the
               // next one starts.
               if (pendingClips.size() <= 0) {
                  // An empty export of the last clip never enters the trimmed state, even if
                  // earlier clips in the queue were exported.
                  trimButton.setVisibility(View.VISIBLE);
                  trimButton.setAlpha(0.3F);
                  trimButton.setEnabled(false);
               } else {
                  startExport(pendingClips, startTime, endTime);
               }
            }
         };
         // The task turns the source track type into the trimmed type over startTime to endTime,
         // in seconds, and reports back through the listener.
         ExportTask task = new ExportTask(store, exportClip.first, exportClip.second, startTime, endTime, listener);
         task.execute();
      }
   }
}

/*
 * Plays the recorded microphone commentary alongside the editor's host video and lets the user
 * drag its view to a corner or onto a trashcan to delete it. On attach it takes the first
 * MICROPHONE or MICROPHONE_TRIMMED track from the shared track store, prepares a MediaPlayer for
 * it and lowers the host volume. Host state, position and seek callbacks then start, pause, rewind
 * or seek that player, with seekInProgress blocking new seeks until onSeekComplete. The touch
 * callbacks show a trashcan during a drag and save the corner on release. When the user confirms a
 * delete, the track is cleared, the player is released and full host volume is restored.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.AppContext;
import com.galvera.Galvera.session.AudioTrackStore;
import com.galvera.Galvera.session.AudioTrackStoreProvider;
import com.galvera.Galvera.session.AudioTrackType;
import com.galvera.Galvera.facecam.FaceCam;
import com.galvera.Galvera.view.videoplayer.EditorPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;
import com.galvera.Galvera.view.videoplayer.PlayerListener;

import java.io.IOException;

public final class MicrophoneOverlay extends BaseOverlayView implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, PlayerListener
{
    private MediaPlayer mediaPlayer;
    private View micContainer;
    /**
     * True from seekTo until onSeekComplete; both host seeks and drift corrections are dropped
     * while it is set.
     */
    private boolean seekInProgress = false;
    private RelativeLayout container;
    private RelativeLayout trashcanContainer;
    private ImageButton trashcanButton;
    /**
     * Set by each onTouchMove and read once in onTouchUp.
     */
    private boolean overTrash = false;
    /**
     * The shared store from the provider; the same store is passed to saveCameraCorner and cleared
     * on delete.
     */
    AudioTrackStore tracks = null;

    @Override
    public String getOverlayName()
    {
        return "microphone";
    }

    @Override
    public View getView()
    {
        return container;
    }

    public MicrophoneOverlay(Context context)
    {
        super(context);

        container = new RelativeLayout(context);
        tracks = AudioTrackStoreProvider.getStore();

        RelativeLayout microphoneLayout = (RelativeLayout)inflate(R.layout.galvera_editor_microphone);
        container.addView(microphoneLayout);

        setTarget(microphoneLayout);
        // Ten density-independent pixels; at density 3.0 this is 30 px, giving custom padding of
        // 30, 270, 30 and 150.
        final int padding = (int)(10 * this.context.getResources().getDisplayMetrics().density);
        customPadding = new Rect(padding, padding * 9, padding, padding * 5);
        defaultPadding = new Rect(padding, padding, padding, padding);
        target.setPadding(customPadding.left, customPadding.top, customPadding.right, customPadding.bottom);

        micContainer = container.findViewById(R.id.galveraMicrophoneContainer);
        micContainer.setVisibility(View.INVISIBLE); // show after loading

        attachListeners(micContainer);
    }

    @Override
    public final void onSeekRequested(int positionMs)
    {
        // Every host seek is forwarded, but seekMicrophone drops it while another seek is pending.
        seekMicrophone(positionMs);
    }

    private void seekMicrophone(int positionMs)
    {
        if(mediaPlayer != null)
        {
            if(!seekInProgress)
            {
                // The host's position in milliseconds, as MediaPlayer.seekTo takes it.
                mediaPlayer.seekTo(positionMs);
                seekInProgress = true;
            }
        }
    }

    @Override
    public final void onPlayerAttached(GalveraGenericVideoPlayerView playerView)
    {
        super.onPlayerAttached(playerView);

        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(containerParams);

        String micPath = null;

        // Trimmed mode plays the trimmed track. Both modes use only the first track of each type.
        if(((EditorPlayerView)hostPlayer).trimmed)
        {
            if(tracks.getItems(AudioTrackType.MICROPHONE_TRIMMED).size() > 0)
            {
                // The item's string form is parsed as a Uri when the data source is set.
                micPath = tracks.getItems(AudioTrackType.MICROPHONE_TRIMMED).get(0).toString();
            }
        }
        else
        {
            if(tracks.getItems(AudioTrackType.MICROPHONE).size() > 0)
            {
                micPath = tracks.getItems(AudioTrackType.MICROPHONE).get(0).toString();
            }
        }

        // Stop playing if already playing any audio.
        if(mediaPlayer != null)
        {
            // A reused player is stopped and reset to the idle state, since MediaPlayer accepts
            // setDataSource only when idle.
            mediaPlayer.stop();
            mediaPlayer.reset();
        }

        if(micPath != null)
        {
            if(mediaPlayer == null)
            {
                // Created once and reused on later attaches; this overlay receives its prepared,
                // error and seek-complete callbacks.
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnSeekCompleteListener(this);
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            try
            {
                mediaPlayer.setDataSource(context, Uri.parse(micPath));
                // prepare blocks until the track is ready; on any exception caught below, the
                // error is only printed and the host volume is left unchanged.
                mediaPlayer.prepare();

                // Reduce audio volume to 30%
                hostPlayer.setVolume(0.3f, 0.3f);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Applied on every attach, even when no track was found.
        setOrigin(FaceCam.getSavedCorner());
    }

    @Override
    public final void onPlayerStateChanged(GalveraGenericVideoPlayerView playerView, PlayerState state)
    {
        if(mediaPlayer != null)
        {
            if(state == PlayerState.PAUSED)
            {
                mediaPlayer.pause();
            }
            else if(state == PlayerState.STARTED)
            {
                mediaPlayer.start();
            }
            else if(state == PlayerState.STOPPED)
            {
                rewind(mediaPlayer);
            }
        }

        super.onPlayerStateChanged(playerView, state);
    }

    @Override
    public final void onPlayerDetached(GalveraGenericVideoPlayerView playerView)
    {
        super.onPlayerDetached(playerView);

        releasePlayer();
    }

    final void releasePlayer()
    {
        // Removing every view also removes the microphone layout, so after a release nothing of
        // this overlay is shown.
        container.removeAllViews();

        if(mediaPlayer != null)
        {
            MediaPlayer toRelease = mediaPlayer;
            // The field is cleared before stop and release, so other callbacks find null and skip
            // the released player.
            mediaPlayer = null;
            toRelease.stop();
            toRelease.release();
        }

        // Set audio back to original
        hostPlayer.setVolume(1.0f, 1.0f);
    }

    @Override
    public final void onPlayerPosition(GalveraGenericVideoPlayerView playerView, int position, int duration)
    {
        if(mediaPlayer != null)
        {
            if(!seekInProgress)
            {
                if(mediaPlayer.isPlaying())
                {
                    // With the host at 5,000 ms and the track at 5,350 ms, the 350 ms gap is over
                    // 300, so the track seeks to the host position.
                    if(Math.abs(playerView.getCurrentPosition() - mediaPlayer.getCurrentPosition()) > 300)
                    {
                        seekMicrophone(position);
                    }
                }
            }
        }
    }

    @Override
    protected void onTouchDown(MotionEvent event)
    {
        super.onTouchDown(event);
        // The editor buttons are hidden for the drag and shown again in onTouchUp.
        hostPlayer.getOverlay("editorbuttons").hide();
        hostPlayer.getOverlay("editor-playback-buttons").hide();
        // The trashcan is inflated once and added again for each drag.
        if(trashcanContainer == null)
        {
            trashcanContainer = (RelativeLayout)inflate(R.layout.galvera_trashcan);
            trashcanButton = (ImageButton)trashcanContainer.findViewById(R.id.galveraTrashcan);

            RelativeLayout.LayoutParams trashcanContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            trashcanContainer.setLayoutParams(trashcanContainerParams);
        }

        // Show trashcan while dragging, keeping the dragged view on top
        container.addView(trashcanContainer);
        target.bringToFront();
        // Reset at each drag start, so a previous drag cannot leave a delete pending.
        overTrash = false;
    }

    @Override
    protected void onTouchMove(MotionEvent event)
    {
        super.onTouchMove(event);

        float centerX = target.getX() + (target.getWidth() / 2.0f);
        float centerY = target.getY() + (target.getHeight() / 2.0f);
        float trashCenterX = trashcanContainer.getX() + (trashcanContainer.getWidth() / 2.0f);
        float trashCenterY = trashcanContainer.getY() + (trashcanContainer.getHeight() / 2.0f);

        float xdiff = centerX - trashCenterX;
        float ydiff = centerY - trashCenterY;

        double distance = Math.sqrt((xdiff * xdiff) + (ydiff * ydiff));

        // The limit is half the larger side of the dragged view; for a 100 by 60 view it is 50 px,
        // so centers 40 px apart count as over the trash.
        if(distance < Math.max(target.getWidth(), target.getHeight()) / 2.0f)
        {
            trashcanButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.galvera_trashcan_background_active));
            overTrash = true;
        }
        else
        {
            trashcanButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.galvera_trashcan_background));
            overTrash = false;
        }
    }

    @Override
    protected void onTouchUp(MotionEvent event)
    {
        super.onTouchUp(event);
        // The trashcan is removed and the corner saved on every release, before any delete dialog
        // shows.
        container.removeView(trashcanContainer);

        // Save new position
        FaceCam.saveCameraCorner(origin, tracks);

        if(overTrash)
        {
            // The dialog is built on the activity that AppContext returns.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(AppContext.getActivity());

            alertDialog
                    .setMessage("Remove Commentary track?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Remove audio track (the trimmed one when trimmed)
                            if(((EditorPlayerView)hostPlayer).trimmed)
                            {
                                tracks.clearItems(AudioTrackType.MICROPHONE_TRIMMED);
                            }
                            else
                            {
                                tracks.clearItems(AudioTrackType.MICROPHONE);
                            }
                            // Clears the track in the store first, then frees the player and
                            // restores host volume.
                            releasePlayer();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Do nothing
                        }
                    });
            alertDialog.show();
            overTrash = false;
        }

        // Runs whether or not the delete dialog was shown, restoring the buttons hidden in
        // onTouchDown.
        hostPlayer.getOverlay("editorbuttons").show();
        hostPlayer.getOverlay("editor-playback-buttons").show();
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra)
    {
        micContainer.setVisibility(View.GONE);
        RelativeLayout error = (RelativeLayout)container.findViewById(R.id.galveraFaceCamAudioPlayerError);
        if(error != null)
        {
            error.setVisibility(View.VISIBLE);
            attachListeners(error);
        }
        // Returning false tells MediaPlayer the error was not handled, which under its contract
        // leads to the completion listener being called; none is set on this player.
        return false;
    }

    @Override
    public final void onPrepared(MediaPlayer player)
    {
        // Reveals the view hidden in the constructor once the track is ready.
        micContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onSeekComplete(MediaPlayer player)
    {
        // Lets the next host seek or drift correction go through.
        seekInProgress = false;
    }
}

/*
 * Plays a recorded camera commentary video in a draggable box on top of the editor player and
 * keeps it in step with the host. On attach it opens the first camera track for the current trim
 * mode from the AudioTrackStore and lowers the host volume to 0.3. Host pause, start and stop are
 * mirrored on the inner player. Position updates or seek requests that find more than 300 ms of
 * drift trigger one seek at a time, with the shared seeking flag set until the inner player
 * reports the seek complete. Dragging the box shows a trashcan and saves the corner on release.
 * Dropping the box on the trashcan asks to clear the track and reset.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.facecam.FaceCam;
import com.galvera.Galvera.communication.AppContext;
import com.galvera.Galvera.session.AudioTrackStore;
import com.galvera.Galvera.session.AudioTrackStoreProvider;
import com.galvera.Galvera.session.AudioTrackType;
import com.galvera.Galvera.view.videoplayer.EditorPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;
import com.galvera.Galvera.view.videoplayer.PlayerListener;

public final class FaceCamView extends BaseOverlayView implements PlayerListener {
  /**
   * Root view returned by getView. It holds the player layout and, while a drag lasts, the
   * trashcan layer.
   */
  RelativeLayout rootLayout;
  RelativeLayout videoContainer;
  GalveraGenericVideoPlayerView videoPlayer = null;
  AudioTrackStore trackStore = null;

  /**
   * Stays 0 until the first PREPARED with known video dimensions, so the resize below runs at most
   * once.
   */
  float videoAspect = 0;
  
  /**
   * Shared by both listeners. A pending seek sets it, and the inner player's onSeekComplete clears
   * it. While it is set, drift resync and new seeks are skipped.
   */
  boolean seeking = false;

  public FaceCamView(Context context) {
    super(context);

    rootLayout = new RelativeLayout(context);
    trackStore = AudioTrackStoreProvider.getStore();
    
    RelativeLayout playerLayout = (RelativeLayout) inflate(R.layout.galvera_video_facecam_player);
    rootLayout.addView(playerLayout);
    setTarget(playerLayout);

    // Padding is 10 dp in pixels. At density 2 that is 20 px, giving custom padding of 20, 180,
    // 20, 100 (left, top, right, bottom).
    float density = this.context.getResources().getDisplayMetrics().density;

    int padding = (int) (10 * density);

    customPadding = new Rect(padding, padding * 9, padding, padding * 5);
    defaultPadding = new Rect(padding, padding, padding, padding);
    
    target.setPadding(customPadding.left, customPadding.top, customPadding.right, customPadding.bottom);

    videoContainer = (RelativeLayout) rootLayout.findViewById(R.id.galveraFaceCamVideoPlayerContainer);
    // The container and player stay hidden until the inner player reports PREPARED (both shown) or
    // ERROR (container shown with the error text).
    videoContainer.setVisibility(View.INVISIBLE); // hide videoplayer for a while
    
    videoPlayer = (GalveraGenericVideoPlayerView) rootLayout.findViewById(R.id.galveraFaceCamVideoPlayer);
    // This places the inner player's surface above the host's video surface so the commentary is
    // drawn on top.
    videoPlayer.setZOrderMediaOverlay(true);
    videoPlayer.setVisibility(View.INVISIBLE);
    
    // Touches on the video itself start a drag, and the error text is registered the same way in
    // the ERROR branch.
    attachListeners(videoPlayer);
    
    videoPlayer.addListener(new PlayerListener() {
      
      @Override
      public void onPlayerStateChanged(GalveraGenericVideoPlayerView source, PlayerState state) { 
        
        if(state == PlayerState.PREPARED){       
          if(videoAspect == 0){
            MediaPlayer mediaPlayer = videoPlayer.getMediaPlayer();
            
            if(mediaPlayer != null) {
              int vw = mediaPlayer.getVideoWidth();
              int vh = mediaPlayer.getVideoHeight();
              
              if(vw > 0 && vh > 0){
                // Set the new video aspect
                videoAspect = FaceCam.aspectRatio(vw, vh, false);
                int w = videoPlayer.getWidth();
                int h = videoPlayer.getHeight();

                ViewGroup.LayoutParams lp = videoPlayer.getLayoutParams();
          
                // The aspect scales only one side. For example, a 400x400 view with an aspect of
                // 0.75 and landscape video becomes 400x300, while portrait video would instead
                // become 300x400.
                if(vw > vh) {
                  // Height matters
                  h = (int)(h * videoAspect);
                } else {
                  // Width matters
                  w = (int)(w * videoAspect);
                }
            
                lp.width = w;
                lp.height = h;
            
                // Set correct scale for the video
                videoPlayer.setLayoutParams(lp);
            
                // Aspect is now fixed -> Relocate overlay
                setOrigin(origin);              
              }
            }
                 
            // These run inside the videoAspect == 0 check, so a later PREPARED does not change
            // visibility.
            videoPlayer.setVisibility(View.VISIBLE);
            videoContainer.setVisibility(View.VISIBLE);
                             
          }
        } else if(state == PlayerState.ERROR) { 

          videoContainer.setVisibility(View.VISIBLE);
          videoPlayer.setVisibility(View.GONE);                        
          
          // The error text is shown and made draggable like the video, so the box can still be
          // moved or dropped on the trashcan.
          TextView error = (TextView) rootLayout.findViewById(R.id.galveraFaceCamVideoPlayerError);
          
          if(error != null){
            error.setVisibility(View.VISIBLE);
            attachListeners(error);
          }
          
        }
        
        
      }
      
      @Override
      public void onPlayerPosition(GalveraGenericVideoPlayerView source, int position, int duration) {
        // Do nothing
      }
      
      @Override
      public void onVideoClosed(GalveraGenericVideoPlayerView source) {
        // Do nothing
      }
      
      @Override
      public void onConfigurationChanged(GalveraGenericVideoPlayerView source, Configuration newConfig) {
        // Do nothing
      }
      
      @Override
      public void onSeekRequested(int newPosition) {
        seeking = true;
      }
      
      @Override
      public void onSeekComplete(GalveraGenericVideoPlayerView source) {
        seeking = false;
      }
      
      @Override
      public void onBufferingUpdate(GalveraGenericVideoPlayerView source, int buffer) {
        // Do nothing
      }

      @Override
      public void onVideoOpened(GalveraGenericVideoPlayerView source) {
        // Do nothing        
      }
    });
  }

  private void syncToPosition(int position) {
    // While a seek is pending, further seeks are dropped; onSeekComplete clears the flag.
    if((videoPlayer != null) && (!seeking)) {
      // Sync video
      videoPlayer.seekTo(position);
      // The flag is set right after seeking, so position updates cannot start more seeks until the
      // inner onSeekComplete clears it.
      seeking = true;
    }
  }

  private boolean overTrashcan = false;
  private ImageButton trashcanButton;
  private RelativeLayout trashcan;
  
  void reset() {
    // Removes the facecam player, then restores the main player to full volume.
    rootLayout.removeAllViews();    
    if (videoPlayer != null) videoPlayer.release();
    // With videoPlayer null, every later sync, position and state handler skips the inner player.
    videoPlayer = null;
    // The host goes back to full volume, undoing the 0.3 set when the commentary opened.
    hostPlayer.setVolume(1,1);
  }
  
  @Override
  protected void onTouchUp(MotionEvent ev) {
    super.onTouchUp(ev);
    
    // The trashcan layer is added on every touch-down and removed here on every release.
    rootLayout.removeView(trashcan);
    
    // The corner is saved before the trashcan check, so the last position is stored even when the
    // track is then removed.
    FaceCam.saveCameraCorner(origin, trackStore);

    if (overTrashcan) {

        AlertDialog.Builder alert = new AlertDialog.Builder(AppContext.getActivity());
        
        alert.setMessage("Remove Commentary track?")
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The cast expects an EditorPlayerView host. The trim flag picks the same track type
            // that onPlayerAttached read the file from.
            if (((EditorPlayerView)hostPlayer).trimmed) {
              trackStore.clearItems(AudioTrackType.CAMERA_TRIMMED);
            } else {
              trackStore.clearItems(AudioTrackType.CAMERA);
            }
            reset();        
          }
        })
        .setNegativeButton("No", new DialogInterface.OnClickListener() {
          
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Do nothing                        
          }
        });
  
        alert.show();
        // The dialog does not block, so the flag resets at once, and the track is cleared only if
        // Yes is pressed later.
        overTrashcan = false;
    }

    // The editor button overlays hidden in onTouchDown are shown again.
    hostPlayer.getOverlay("editorbuttons").show();
    hostPlayer.getOverlay("editor-playback-buttons").show();
  }  

  @Override
  public void onPlayerAttached(GalveraGenericVideoPlayerView playerView) {
    super.onPlayerAttached(playerView);

    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    rootLayout.setLayoutParams(lp);
    
    // With no camera track, filename stays null, so no video opens and the host keeps full volume.
    String filename = null;
    
    // Uses the first camera track of the current trim mode; with none, no video opens and the main
    // player stays at full volume.
    if (((EditorPlayerView)hostPlayer).trimmed) {

      if (trackStore.getItems(AudioTrackType.CAMERA_TRIMMED).size() > 0) {
        filename = trackStore.getItems(AudioTrackType.CAMERA_TRIMMED).get(0).toString();
      }

    } else {
      if (trackStore.getItems(AudioTrackType.CAMERA).size() > 0) {
        filename = trackStore.getItems(AudioTrackType.CAMERA).get(0).toString();
      }
    }
   
    if((videoPlayer != null) && (filename != null)) {
      // Both players start at 0, and the main one plays at 30% volume while the facecam is present.
      hostPlayer.seekTo(0);
      
      videoPlayer.openVideo(filename, false, 0);
      hostPlayer.setVolume(0.3f, 0.3f);
    }

    // The box goes to the corner stored by earlier drags through FaceCam.saveCameraCorner.
    setOrigin(FaceCam.getSavedCorner());
  }

  @Override
  public void onPlayerDetached(GalveraGenericVideoPlayerView playerView) {
    super.onPlayerDetached(playerView);
    
    reset();
  }
    
  @Override
  public void onPlayerPosition(GalveraGenericVideoPlayerView source, int position, int duration){    
    // resync the facecam video when it drifts more than 300 ms from the main video
    if((videoPlayer != null) && (!seeking) && (videoPlayer.isReady()) && (Math.abs(source.getCurrentPosition() - videoPlayer.getCurrentPosition()) > 300)){
      // Drift is measured against the host's current position. For example, host at 5000 ms and
      // facecam at 4600 ms differ by 400, which exceeds 300, so the facecam seeks to the reported
      // position.
      syncToPosition(position);
    }    
  }

  @Override
  public void onSeekRequested(int newPosition) {
    // A host seek is passed to the facecam, unless an earlier seek is still pending, in which case
    // it is dropped.
    syncToPosition(newPosition);
  }
  
  @Override
  public void onPlayerStateChanged(GalveraGenericVideoPlayerView source, PlayerState state) {
    // Only PAUSED, STARTED and STOPPED are mirrored; other states leave the inner player alone. On
    // STARTED the z-order is set again before playing.
    if(videoPlayer != null) {
      if(state == PlayerState.PAUSED) {
        videoPlayer.pause();
      }
      else if(state == PlayerState.STARTED) {
        videoPlayer.setZOrderMediaOverlay(true);
        videoPlayer.play();
      }
      else if (state == PlayerState.STOPPED) {
        videoPlayer.stop();
      }
    }

    // The base overlay handles the state last, after the inner player has been updated.
    super.onPlayerStateChanged(source, state);
  }

  @Override
  public String getOverlayName() {
    return "facecam";
  }

  @Override
  protected void onTouchDown(MotionEvent ev) {
    super.onTouchDown(ev);
    
    hostPlayer.getOverlay("editorbuttons").hide();
    hostPlayer.getOverlay("editor-playback-buttons").hide();

    if (trashcan == null) {
      // The trashcan is inflated on the first touch and reused on later drags.
      trashcan = (RelativeLayout) inflate(R.layout.galvera_trashcan);
      trashcanButton = (ImageButton)trashcan.findViewById(R.id.galveraTrashcan);

      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

      trashcan.setLayoutParams(lp);
    }
    
    rootLayout.addView(trashcan);
    // The trashcan layer was just added on top, so the box is raised again to stay visible above
    // it while dragging.
    target.bringToFront();
    
    overTrashcan =false;
  }

  @Override
  public View getView() {
    return rootLayout;
  }

  @Override
  protected void onTouchMove(MotionEvent ev) {
    super.onTouchMove(ev);


    // Center-to-center distance decides the drop. For example, a 200x150 box gives a threshold of
    // 100, so centers 80 px apart turn the trashcan active.
    float centerX =  target.getX() + (target.getWidth() / 2.0f);
    float centerY = target.getY() + (target.getHeight() / 2.0f);
    float trashCenterX = trashcan.getX() +  (trashcan.getWidth() / 2.0f);
    float trashCenterY = trashcan.getY() +  (trashcan.getHeight() / 2.0f);

    float xdiff = centerX - trashCenterX;
    float ydiff = centerY - trashCenterY;

    double dist = Math.sqrt(xdiff * xdiff + ydiff * ydiff);

    float minDist = Math.max(target.getWidth(), target.getHeight()) / 2.0f;

    if (dist < minDist) {
      trashcanButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.galvera_trashcan_background_active));
      overTrashcan = true;
    } else {
      trashcanButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.galvera_trashcan_background));      
      overTrashcan = false;
    }
  }
}

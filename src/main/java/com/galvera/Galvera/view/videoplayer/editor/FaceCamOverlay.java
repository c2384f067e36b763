/*
 * Shows a second, smaller video player with the clip's face-cam recording on top of the host
 * player and keeps it in step with the host. bindVideo builds the layout and listener once, opens
 * the face-cam stream and sizes the player from the first PREPARED state of each clip. After that,
 * the host's state, position and seek callbacks pause, play, stop or seek the inner player. The
 * seeking and seekDone flags are shared between these host callbacks and the inner player's
 * listener, so only one seek is outstanding at a time. The expanded flag gates every sync
 * callback, so a collapsed face-cam is left alone until it is shown again.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.model.Video;
import com.galvera.Galvera.model.Video.QualityType;
import com.galvera.Galvera.facecam.FaceCam;
import com.galvera.Galvera.view.videoplayer.CommunicationTarget.OverlayListener;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;
import com.galvera.Galvera.view.videoplayer.PlayerListener;

public final class FaceCamOverlay extends BaseOverlayView implements OverlayListener
{
    private RelativeLayout container;
    RelativeLayout faceCamContainer;
    GalveraGenericVideoPlayerView player;
    private View showButton;
    private Video clip;
    /**
     * Starts true and always holds the last value passed to setFaceCamVisible; the position, state
     * and seek callbacks all check it.
     */
    private boolean expanded = true;
    /**
     * Read once from the layout when the player is built; zero when the player has no layout
     * params, and negative for MATCH_PARENT (-1) or WRAP_CONTENT (-2), which all skip the aspect
     * resize.
     */
    int defaultWidth, defaultHeight;
    /**
     * Zero means the frame size of the current clip has not been read yet.
     */
    float videoAspect = 0;
    /**
     * True while a seek sent to the inner player has not yet reported completion; it blocks drift
     * correction and further seeks.
     */
    boolean seeking = false;
    /**
     * False from a forwarded host seek until the inner player's onSeekComplete, so later host
     * seeks in between are dropped.
     */
    boolean seekDone = true;

    @Override
    public String getOverlayName()
    {
        return "facecam";
    }

    public FaceCamOverlay(Context context)
    {
        super(context);

        removeAutoShowState(PlayerState.COMPLETED); // disable overlay automatically appearing at complete
        // Created empty here and filled only by bindVideo, so getView returns an empty layout
        // until a clip with a face-cam is bound.
        container = new RelativeLayout(context);
    }

    @Override
    public void onClicked(View v)
    {
        super.onClicked(v);

        // Passes the inverse of the current state, so each tap toggles between the face-cam and
        // the show button.
        setFaceCamVisible(!expanded);
    }

    /**
     * Needs bindVideo to have built the player, container and show button first; called earlier,
     * this dereferences null fields.
     */
    private void setFaceCamVisible(boolean visible)
    {
        if(visible)
        {
            // The hide branch removes the player to free its surface, so it must be added back;
            // adding a view that already has a parent throws IllegalStateException.
            if(player.getParent() == null)
            {
                faceCamContainer.addView(player);
            }

            // The inner player only starts when the host is playing, then jumps to the host's
            // position so the two line up after being hidden.
            if(hostPlayer.isPlaying())
            {
                player.play();
                player.seekTo(hostPlayer.getCurrentPosition());
            }

            faceCamContainer.setVisibility(View.VISIBLE);
            showButton.setVisibility(View.GONE);
        }
        else
        {
            if(player.isPlaying())
            {
                player.pause();
            }

            faceCamContainer.setVisibility(View.GONE);
            showButton.setVisibility(View.VISIBLE);

            faceCamContainer.removeView(player); // release surface
        }

        container.requestLayout();
        container.invalidate();

        // Set only after the views change, so the flag matches what is on screen.
        expanded = visible;
    }

    @Override
    public View getView()
    {
        return container;
    }

    @Override
    public final void bindVideo(Video video)
    {
        clip = video;
        // Reset for every bind, so the next PREPARED of the new clip sizes the view again even
        // when the player is reused.
        videoAspect = 0;

        if(clip.hasFaceCam())
        {
            // The layout and its listener are built once and reused for later clips; only the
            // opened stream changes.
            if(player == null)
            {
                container.removeAllViews();
                RelativeLayout faceCamLayout = (RelativeLayout)inflate(R.layout.galvera_video_facecam);
                container.addView(faceCamLayout);

                setTarget(faceCamLayout);
                // Ten density-independent pixels; at density 2.0 this is 20 px, giving custom
                // padding of 20, 240, 20 and 100 for left, top, right and bottom.
                final int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
                customPadding = new Rect(padding, padding * 12, padding, padding * 5);
                defaultPadding = new Rect(padding, padding, padding, padding);
                target.setPadding(customPadding.left, customPadding.top, customPadding.right, customPadding.bottom);

                faceCamContainer = (RelativeLayout)container.findViewById(R.id.galveraFaceCamVideoPlayerContainer);
                faceCamContainer.setVisibility(View.INVISIBLE); // show after setting size
                showButton = container.findViewById(R.id.galveraShowFaceCamButton);
                player = (GalveraGenericVideoPlayerView) container.findViewById(R.id.galveraFaceCamVideoPlayer);
                player.setZOrderMediaOverlay(true);
                player.setVisibility(View.INVISIBLE); // show after setting size

                final ViewGroup.LayoutParams params = player.getLayoutParams();
                if(params != null)
                {
                    defaultWidth = params.width;
                    defaultHeight = params.height;
                }

                attachListeners(player);
                attachListeners(showButton);

                player.addListener(new PlayerListener()
                {
                    @Override
                    public void onVideoOpened(GalveraGenericVideoPlayerView playerView)
                    {
                    }

                    @Override
                    public void onVideoClosed(GalveraGenericVideoPlayerView playerView)
                    {
                    }

                    @Override
                    public void onBufferingUpdate(GalveraGenericVideoPlayerView playerView, int value)
                    {
                    }

                    @Override
                    public void onPlayerPosition(GalveraGenericVideoPlayerView playerView, int position, int duration)
                    {
                    }

                    @Override
                    public void onSeekRequested(int positionMs)
                    {
                        seeking = true;
                    }

                    @Override
                    public void onSeekComplete(GalveraGenericVideoPlayerView playerView)
                    {
                        // Clears both flags, so the next host seek or drift correction can go
                        // through.
                        seeking = false;
                        seekDone = true;
                    }

                    @Override
                    public void onPlayerStateChanged(GalveraGenericVideoPlayerView playerView, PlayerState state)
                    {
                        // Sizes the view from the first PREPARED of each clip only; videoAspect
                        // stays nonzero afterwards until bindVideo resets it.
                        if(state == PlayerState.PREPARED && videoAspect == 0) // video frame size calculated on first playback only
                        {
                            MediaPlayer mp = player.getMediaPlayer();

                            if(mp != null)
                            {
                                int videoSizeW = mp.getVideoWidth();
                                int videoSizeH = mp.getVideoHeight();

                                if(videoSizeW > 0 && videoSizeH > 0 && defaultWidth > 0 && defaultHeight > 0)
                                {
                                    videoAspect = FaceCam.aspectRatio(videoSizeW, videoSizeH, false);

                                    final ViewGroup.LayoutParams params = player.getLayoutParams();
                                    int width = defaultWidth;
                                    int height = defaultHeight;

                                    // With a default of 160 by 160 and a videoAspect of 0.5625, a
                                    // landscape frame keeps width 160 and gets height (int)(160 *
                                    // 0.5625) = 90; a portrait or square frame scales the width
                                    // instead.
                                    if(videoSizeW > videoSizeH)
                                    {
                                        height = (int)(height * videoAspect);
                                    }
                                    else
                                    {
                                        width = (int)(width * videoAspect);
                                    }

                                    params.width = width;
                                    params.height = height;
                                    player.setLayoutParams(params);

                                    FaceCamOverlay.this.setOrigin(FaceCamOverlay.this.origin); // restore saved corner
                                }
                            }

                            // Runs even when no frame size could be read, so the views hidden at
                            // build time still appear.
                            player.setVisibility(View.VISIBLE);
                            faceCamContainer.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onConfigurationChanged(GalveraGenericVideoPlayerView playerView, Configuration newConfig)
                    {
                    }
                });
            }

            // default to low quality
            String faceCamPath = clip.faceCamPaths != null && clip.faceCamPaths.containsKey(QualityType.LOW) ? clip.baseUrl + clip.faceCamPaths.get(QualityType.LOW) : null;
            // The path is null when the clip has no path map or no LOW entry; otherwise it is the
            // base URL joined to the LOW path.
            player.openVideo(faceCamPath, true, 0);

            // Called on every bind, so a face-cam the user had collapsed is expanded again for the
            // new clip.
            setFaceCamVisible(true);
            setOrigin(FaceCam.parseOrigin(video.origin));
        }
        else
        {
            if(player != null)
            {
                // Without a face-cam, the views are cleared and the player is dropped, so the next
                // face-cam clip rebuilds the layout from scratch.
                container.removeAllViews();
            }
            player = null;
        }
    }

    @Override
    public void onPlayerAttached(GalveraGenericVideoPlayerView playerView)
    {
        // The container fills the host, so the face-cam layout inside it can sit anywhere over the
        // video.
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(containerParams);
    }

    @Override
    public final void onPlayerPosition(GalveraGenericVideoPlayerView playerView, int position, int duration)
    {
        if(player != null && !seeking && expanded)
        {
            if(player.isPlaying())
            {
                // Drift correction: with the host at 10,000 ms and the face-cam at 9,600 ms, the
                // gap is 400 ms, over the 300 ms limit, so the face-cam seeks to the host
                // position.
                if(Math.abs(playerView.getCurrentPosition() - player.getCurrentPosition()) > 300)
                {
                    seekFaceCam(position);
                }
            }
        }
    }

    @Override
    public void onPlayerStateChanged(GalveraGenericVideoPlayerView playerView, PlayerState state)
    {
        // While collapsed, host state changes are not mirrored; setFaceCamVisible(true) catches up
        // with play and seek when the face-cam is shown.
        if(player != null && expanded)
        {
            if(state == PlayerState.PAUSED)
            {
                player.pause();
            }
            else if(state == PlayerState.STARTED)
            {
                player.setZOrderMediaOverlay(true);
                player.play();
            }
            else if(state == PlayerState.STOPPED)
            {
                player.stop();
            }
        }

        // The base class still receives every state, whether or not the inner player acted on it.
        super.onPlayerStateChanged(playerView, state);
    }

    @Override
    public final void onSeekRequested(int positionMs)
    {
        if(expanded && seekDone)
        {
            seekFaceCam(positionMs);
            // Set again when the face-cam player reports its seek is complete.
            seekDone = false;
        }
    }

    private void seekFaceCam(int positionMs)
    {
        // A seek is dropped while another one is pending; seeking is set right away so drift
        // checks wait for onSeekComplete.
        if(player != null && !seeking)
        {
            player.seekTo(positionMs);
            seeking = true;
        }
    }
}

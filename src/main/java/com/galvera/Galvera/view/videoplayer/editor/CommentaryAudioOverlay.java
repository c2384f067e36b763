/*
 * Plays a separate commentary audio track alongside the host video, shown as a draggable
 * microphone badge with an avatar. bindVideo releases any earlier MediaPlayer. When the video has
 * a non-empty url, it builds a new player that starts once prepared, inflates the badge, makes it
 * the drag target and snaps it to the video's origin; otherwise it hides the overlay. Host state
 * callbacks pause, start or rewind the track. Position callbacks reseek it when it drifts, and the
 * seeking and canSeek flags, cleared in onSeekComplete, keep seeks from piling up. A click toggles
 * enabled, which gates all syncing, and detaching releases the player.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.facecam.FaceCam;
import com.galvera.Galvera.model.Video;
import com.galvera.Galvera.view.GalveraImageButton;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;
import com.galvera.Galvera.view.videoplayer.CommunicationTarget.OverlayListener;

import java.io.IOException;

public final class CommentaryAudioOverlay extends BaseOverlayView implements MediaPlayer.OnSeekCompleteListener, OverlayListener {
    private GalveraImageButton avatarButton;
    private RelativeLayout container;
    /**
     * True from a seekTo until onSeekComplete. While set, seekPlayer and the drift check issue no
     * new seek.
     */
    private boolean seeking = false;
    /**
     * Lets onSeekRequested start just one seek until that seek completes.
     */
    private boolean canSeek = true;
    /**
     * User toggle from onClicked. While false, host state changes, drift checks and seek requests
     * leave the track alone.
     */
    private boolean enabled = true;
    RelativeLayout microphoneLayout;
    private View showAvatarView;
    MediaPlayer player;
    private Video videoData;

    public CommentaryAudioOverlay(Context context) {
        super(context);
        removeAutoShowState(PlayerState.COMPLETED);
        // The container is made once and kept; bindVideo only swaps its children.
        this.container = new RelativeLayout(context);
    }

    private void seekPlayer(int position) {
        // Seeks only when a player exists and no seek is in flight. onSeekComplete clears
        // seeking and sets canSeek back to true.
        if (this.player != null && !this.seeking) {
            this.player.seekTo(position);
            this.seeking = true;
        }
    }

    @Override
    public final void bindVideo(Video video) {
        // The last clip's player is released and nulled, so each clip gets a fresh one.
        this.container.removeAllViews();
        if (this.player != null) {
            this.player.release();
        }
        this.player = null;
        this.enabled = true;
        this.videoData = video;
        // A null or empty url means the video has no commentary, so the overlay is hidden.
        boolean hasAudio = this.videoData.url != null && this.videoData.url.length() > 0;
        if (hasAudio) {
            show();
            // Always true here, because the player was nulled just above.
            if (this.player == null) {
                this.player = new MediaPlayer();
                this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                this.player.setOnSeekCompleteListener(this);
                try {
                    this.player.setDataSource(this.context, Uri.parse(this.videoData.url));
                    this.player.prepareAsync();
                    this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public final void onPrepared(MediaPlayer mediaPlayer) {
                            CommentaryAudioOverlay.this.microphoneLayout.setVisibility(View.VISIBLE);
                            CommentaryAudioOverlay.this.player.start();
                        }
                    });
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                this.microphoneLayout = (RelativeLayout) inflate(R.layout.galvera_video_microphone);
                // The layout stays hidden until onPrepared shows it.
                this.microphoneLayout.setVisibility(View.INVISIBLE);
                this.container.addView(this.microphoneLayout);
                setTarget(this.microphoneLayout);
                // 10 dp in pixels, e.g. 20 px at density 2.0, which gives a custom padding of (20,
                // 240, 20, 100) and a default padding of 20 on each side.
                int audioControllerPadding = (int) (10.0f * this.context.getResources().getDisplayMetrics().density);
                this.customPadding = new Rect(audioControllerPadding, audioControllerPadding * 12, audioControllerPadding, audioControllerPadding * 5);
                this.defaultPadding = new Rect(audioControllerPadding, audioControllerPadding, audioControllerPadding, audioControllerPadding);
                // The overridden onPlayerAttached here does not call the base one, so the custom
                // padding is applied at bind time instead.
                this.target.setPadding(this.customPadding.left, this.customPadding.top, this.customPadding.right, this.customPadding.bottom);
                this.avatarButton = (GalveraImageButton) this.container.findViewById(R.id.galveraMicrophoneAvatar);
                this.showAvatarView = this.container.findViewById(R.id.galveraShowMicrophoneAvatar);
                // Both the avatar and the show-avatar view get listeners. onClicked toggles which
                // of the two is visible.
                attachListeners(this.avatarButton);
                attachListeners(this.showAvatarView);
                this.avatarButton.setNormalStateUrl(this.videoData.user.avatarUrl);
            }
            // The badge is placed at the corner named by the video's origin through the posted
            // setOrigin task.
            setOrigin(FaceCam.parseOrigin(video.origin));
            return;
        }
        hide();
    }

    @Override
    public final void onPlayerAttached(GalveraGenericVideoPlayerView videoPlayer) {
        this.container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public final void onPlayerDetached(GalveraGenericVideoPlayerView videoPlayer) {
        super.onPlayerDetached(videoPlayer);
        // An overlay taken off the player lets its audio track go.
        if (this.player != null) {
            this.player.release();
        }
        this.player = null;
    }

    @Override
    public final void onPlayerPosition(GalveraGenericVideoPlayerView videoPlayer, int position, int duration) {
        // Resync the microphone track when it drifts more than 300 ms from the video
        if (this.player != null && !this.seeking && this.enabled && this.player.isPlaying() && Math.abs(videoPlayer.getCurrentPosition() - this.player.getCurrentPosition()) > 300) {
            seekPlayer(position);
        }
    }

    @Override
    public final void onPlayerStateChanged(GalveraGenericVideoPlayerView videoPlayer, PlayerState state) {
        if (this.player != null && this.enabled) {
            // States other than these three leave the track as it is.
            if (state == PlayerState.PAUSED) {
                this.player.pause();
            } else if (state == PlayerState.STARTED) {
                this.player.start();
            } else if (state == PlayerState.STOPPED) {
                rewind(this.player);
            }
        }
        super.onPlayerStateChanged(videoPlayer, state);
    }

    @Override
    public final String getOverlayName() {
        return "microphone";
    }

    @Override
    public final void onSeekRequested(int position) {
        // A request is dropped while canSeek is false, which lasts until onSeekComplete.
        if (this.enabled && this.canSeek) {
            seekPlayer(position);
            this.canSeek = false;
        }
    }

    @Override
    public final View getView() {
        return this.container;
    }

    @Override
    public final void onClicked(View view) {
        super.onClicked(view);
        // Toggles the microphone track on or off
        boolean enable = !this.enabled;
        if (enable) {
            // When the host is paused, enabling only restores the views; the track waits for the
            // next STARTED state.
            if (this.hostPlayer.isPlaying()) {
                this.player.start();
                this.player.seekTo(this.hostPlayer.getCurrentPosition());
            }
            this.avatarButton.setVisibility(View.VISIBLE);
            this.showAvatarView.setVisibility(View.GONE);
        } else {
            if (this.player.isPlaying()) {
                this.player.pause();
            }
            this.avatarButton.setVisibility(View.GONE);
            this.showAvatarView.setVisibility(View.VISIBLE);
        }
        this.container.requestLayout();
        this.container.invalidate();
        // The flag flips after the views update, so the checks above use the old value.
        this.enabled = enable;
    }

    @Override
    public final void onSeekComplete(MediaPlayer mp) {
        this.seeking = false;
        this.canSeek = true;
    }
}

/*
 * Shows centered play and pause buttons over the video and keeps just one of them visible to match
 * the player state. STARTED shows pause; PAUSED, PREPARED and STOPPED show play; any other state
 * leaves the buttons as they are. A click on either button first sends a named event through
 * EventBridge when the host player is a CommunicationTarget, then calls pause or play on the host.
 * The replay button is hidden and has no click handling.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.EventBridge;
import com.galvera.Galvera.view.videoplayer.CommunicationTarget;
import com.galvera.Galvera.view.videoplayer.BaseView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;

public final class PlayPauseOverlay extends BaseView implements View.OnClickListener {
    private View control;
    private View pause;
    private View play;
    private View replay;

    public PlayPauseOverlay(Context context) {
        super(context);
        removeAutoShowState(PlayerState.ERROR);
        removeAutoShowState(PlayerState.IDLE);
        removeAutoShowState(PlayerState.BUFFERING);
        removeAutoShowState(PlayerState.INIT);
        removeAutoShowState(PlayerState.COMPLETED);
        // The buttons are inflated once here, and getView hands out this same view.
        this.control = inflate(R.layout.galvera_video_control_buttons);
        this.play = this.control.findViewById(R.id.galveraControlPlayButton);
        this.pause = this.control.findViewById(R.id.galveraControlPauseButton);
        this.replay = this.control.findViewById(R.id.galveraControlReplayButton);
        // This class only hides replay and registers no click listener for it.
        this.replay.setVisibility(View.GONE);
        this.play.setOnClickListener(this);
        this.pause.setOnClickListener(this);
        RelativeLayout.LayoutParams controllerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        controllerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The layout params center the button group inside the player's layout.
        this.control.setLayoutParams(controllerParams);
    }

    @Override
    public final void onPlayerStateChanged(GalveraGenericVideoPlayerView videoPlayer, PlayerState state) {
        switch (state) {
            case PAUSED:
            case PREPARED:
            case STOPPED:
                this.pause.setVisibility(View.GONE);
                this.play.setVisibility(View.VISIBLE);
                break;
            case STARTED:
                this.pause.setVisibility(View.VISIBLE);
                this.play.setVisibility(View.GONE);
                break;
            // For example, BUFFERING keeps whichever button was showing before.
            default:
                break;
        }
        super.onPlayerStateChanged(videoPlayer, state);
    }

    @Override
    public final String getOverlayName() {
        return "playpausebutton";
    }

    @Override
    public final View getView() {
        return this.control;
    }

    @Override
    public final void onClick(View view) {
        // Clicks are matched by identity against the two buttons, and any other view does nothing.
        // The event goes out before the player is told to pause or play.
        if (view == this.pause) {
            if (this.hostPlayer instanceof CommunicationTarget) {
                EventBridge.sendEvent(this.hostPlayer, "pauseButtonPressed", null);
            }
            this.hostPlayer.pause();
        } else if (view == this.play) {
            if (this.hostPlayer instanceof CommunicationTarget) {
                EventBridge.sendEvent(this.hostPlayer, "playButtonPressed", null);
            }
            this.hostPlayer.play();
        }
    }
}

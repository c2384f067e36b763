/*
 * Shows the error layout at its own wrap-content size, centred in the player, and auto-shows it
 * only when the player enters the ERROR state.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.videoplayer.BaseView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;

/**
 * Shows the error indicator view
 * 
 */
public final class ErrorIndicatorView extends BaseView {

  private View rootView;
  
  public ErrorIndicatorView(Context context) {
    super(context);

    // Clearing first leaves ERROR as the only state that auto-shows this overlay.
    autoShowStates.clear();
    addAutoShowState(PlayerState.ERROR);

    rootView = inflate(R.layout.galvera_video_error);    

    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
    rootView.setLayoutParams(lp);

    updateLayout();
  }

  @Override
  public String getOverlayName() {
    return "errorindicator";
  }

  @Override
  public View getView() {
    return rootView;
  }
}

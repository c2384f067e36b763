/*
 * Shows a centered progress spinner whose auto-show states are replaced by only INIT and
 * BUFFERING, so it appears while the video starts up or buffers.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.galvera.Galvera.view.videoplayer.BaseView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;

public final class LoadingOverlay extends BaseView
{
    private ProgressBar spinner;

    public LoadingOverlay(Context context)
    {
        super(context);

        // Cleared first so that states the base class adds by default do not also show the
        // spinner.
        autoShowStates.clear();
        addAutoShowState(PlayerState.INIT);
        addAutoShowState(PlayerState.BUFFERING);

        spinner = new ProgressBar(context);
        RelativeLayout.LayoutParams spinnerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        spinnerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        spinner.setLayoutParams(spinnerLayoutParams);
    }

    @Override
    public String getOverlayName()
    {
        return "loadingspinner";
    }

    @Override
    public View getView()
    {
        return spinner;
    }
}

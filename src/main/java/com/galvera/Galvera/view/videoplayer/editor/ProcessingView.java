/*
 * Shows a centred "Processing" notice over the editor player. Its constructor empties the
 * inherited auto-show set and adds only IDLE. The layout gets a generated view id so it has a
 * distinct id within the player's layout.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.ViewIdGenerator;
import com.galvera.Galvera.view.videoplayer.BaseView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;

public final class ProcessingView extends BaseView {
	/**
	 * The layout for the "Processing" notification.
	 */
	private RelativeLayout processingLayout;

	public ProcessingView(Context context) {
		super(context);
		// Clearing first discards whatever states BaseView added by default, leaving IDLE as the
		// only one.
		autoShowStates.clear();
		addAutoShowState(PlayerState.IDLE);
		
		processingLayout = (RelativeLayout) inflate(R.layout.galvera_editor_processing);
		processingLayout.setId(ViewIdGenerator.generateId());
	}
	
	@Override
	public void onPlayerAttached(GalveraGenericVideoPlayerView player) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		processingLayout.setLayoutParams(lp);
		super.onPlayerAttached(player);
	}
	
	@Override
	public String getOverlayName() {
		return "processing";
	}

	@Override
	public View getView() {
		return processingLayout;
	}
}

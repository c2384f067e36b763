/*
 * Snaps a draggable overlay's target view to one of the four corners of its parent view. When a
 * drag ends, onTouchUp picks the quadrant that holds the target's center and passes that corner to
 * setOrigin. setOrigin posts a task that places the target flush against the corner and
 * re-lays-out both target and parent. Configuration changes and player attach or detach apply the
 * stored origin again, and attach or detach also swap the target's padding between customPadding
 * and defaultPadding when those are set. The origin field is the state all these paths share, and
 * target and dragging come from DraggableView.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.galvera.Galvera.GalveraFaceCamPreviewOrigin;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;

public abstract class BaseOverlayView extends DraggableView {
    /**
     * Padding applied to the target while the overlay is attached to a player; while null,
     * onPlayerAttached leaves padding alone.
     */
    public Rect customPadding = null;
    /**
     * Padding restored on detach; while null, onPlayerDetached leaves padding alone.
     */
    public Rect defaultPadding = null;
    /**
     * Corner the target is pinned to. The posted positioning task reads it when it runs, not when
     * it is posted.
     */
    protected GalveraFaceCamPreviewOrigin origin = GalveraFaceCamPreviewOrigin.TOP_LEFT;

    public BaseOverlayView(Context context) {
        super(context);
    }

    @Override
    protected void onTouchUp(MotionEvent event) {
        GalveraFaceCamPreviewOrigin corner;
        super.onTouchUp(event);
        if (this.target != null) {
            ViewParent viewParent = this.target.getParent();
            // With no parent view there is nothing to measure, so the corner falls back to
            // TOP_LEFT.
            if (viewParent == null || !(viewParent instanceof View)) {
                corner = GalveraFaceCamPreviewOrigin.TOP_LEFT;
            } else {
                // Snap to the corner of the quadrant holding the view's center
                View view = (View) viewParent;
                float halfWidth = view.getWidth() / 2.0f;
                float halfHeight = view.getHeight() / 2.0f;
                float centerX = this.target.getX() + (this.target.getWidth() / 2.0f);
                float centerY = this.target.getY() + (this.target.getHeight() / 2.0f);
                // The tests are strict, so a center exactly on a midline counts as left or top.
                // For example, in a 1080x1920 parent, a 200x200 target at (700, 100) has its
                // center at (800, 200), which is right of 540 and above 960, so it snaps
                // TOP_RIGHT.
                if (centerX > halfWidth && centerY > halfHeight) {
                    corner = GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT;
                } else if (centerX > halfWidth) {
                    corner = GalveraFaceCamPreviewOrigin.TOP_RIGHT;
                } else if (centerY > halfHeight) {
                    corner = GalveraFaceCamPreviewOrigin.BOTTOM_LEFT;
                } else {
                    corner = GalveraFaceCamPreviewOrigin.TOP_LEFT;
                }
            }
        } else {
            corner = GalveraFaceCamPreviewOrigin.TOP_LEFT;
        }
        // Since origin is assigned first, setOrigin's own compare-and-assign does nothing here;
        // only its positioning runs.
        this.origin = corner;
        setOrigin(this.origin);
    }

    public final void setOrigin(final GalveraFaceCamPreviewOrigin origin) {
        if (this.origin != origin) {
            this.origin = origin;
        }
        // dragging is cleared even when there is no target or parent to position.
        this.dragging = false;
        if (this.target != null) {
            final ViewParent viewParent = this.target.getParent();
            if (viewParent != null && (viewParent instanceof View)) {
                // Sizes are read inside the task, so they are the parent and target sizes at run
                // time. If setOrigin is called twice before a task runs, both tasks use the latest
                // origin.
                getView().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        View view = (View) viewParent;
                        if (view != null) {
                            switch (BaseOverlayView.this.origin) {
                                case TOP_LEFT:
                                    BaseOverlayView.this.target.setX(0.0f);
                                    BaseOverlayView.this.target.setY(0.0f);
                                    break;
                                case TOP_RIGHT:
                                    // The right edge is the parent width minus the target width,
                                    // e.g. 1080 - 200 = 880. The target's padding lies inside its
                                    // width, so it counts toward the inset.
                                    BaseOverlayView.this.target.setX(((float) view.getWidth()) - ((float) BaseOverlayView.this.target.getWidth()));
                                    BaseOverlayView.this.target.setY(0.0f);
                                    break;
                                case BOTTOM_LEFT:
                                    BaseOverlayView.this.target.setX(0.0f);
                                    BaseOverlayView.this.target.setY(((float) view.getHeight()) - ((float) BaseOverlayView.this.target.getHeight()));
                                    break;
                                case BOTTOM_RIGHT:
                                    BaseOverlayView.this.target.setX(((float) view.getWidth()) - ((float) BaseOverlayView.this.target.getWidth()));
                                    BaseOverlayView.this.target.setY(((float) view.getHeight()) - ((float) BaseOverlayView.this.target.getHeight()));
                                    break;
                                default:
                                    break;
                            }
                            // Both target and parent are re-laid-out and redrawn so the new x/y
                            // shows at once.
                            BaseOverlayView.this.target.requestLayout();
                            BaseOverlayView.this.target.invalidate();
                            view.requestLayout();
                            view.invalidate();
                        }
                    }
                }, 1);
            }
        }
    }

    @Override
    public void onConfigurationChanged(GalveraGenericVideoPlayerView player, Configuration configuration) {
        super.onConfigurationChanged(player, configuration);
        // Parent size can change with the configuration, so the corner position is recomputed.
        setOrigin(this.origin);
    }

    @Override
    public void onPlayerAttached(GalveraGenericVideoPlayerView player) {
        super.onPlayerAttached(player);
        // Padding changes only when both target and customPadding exist, and re-snapping follows
        // because a new padding can change the target's size.
        if (!(this.target == null || this.customPadding == null)) {
            this.target.setPadding(this.customPadding.left, this.customPadding.top, this.customPadding.right, this.customPadding.bottom);
            setOrigin(this.origin);
        }
        // Runs whether or not the padding was applied.
        updateLayout();
    }

    @Override
    public void onPlayerDetached(GalveraGenericVideoPlayerView player) {
        super.onPlayerDetached(player);
        if (!(this.target == null || this.defaultPadding == null)) {
            this.target.setPadding(this.defaultPadding.left, this.defaultPadding.top, this.defaultPadding.right, this.defaultPadding.bottom);
            setOrigin(this.origin);
        }
    }

    /**
     * Leaves a commentary track paused at its start, as the stopped video is, so a later start
     * plays it again; a stopped MediaPlayer would need preparing first.
     */
    static void rewind(MediaPlayer player) {
        if (player.isPlaying()) {
            player.pause();
        }
        // The seek runs even when the track was already paused, so a paused track also goes back
        // to the start.
        player.seekTo(0);
    }
}

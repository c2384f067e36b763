package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK's placement (an ad service no registry serves). Requesting content
 * of a named placement while connected makes it ready; showing it plays the video through start
 * and complete, then dismisses it.
 */
public class TJPlacement {

    private final String name;
    private final TJPlacementListener listener;
    private TJPlacementVideoListener videoListener;
    private boolean contentReady;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void setMediationName(String mediationName) {
    }

    public void setAdapterVersion(String adapterVersion) {
    }

    public void setVideoListener(TJPlacementVideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public boolean isContentAvailable() {
        return contentReady;
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void requestContent() {
        if (!Tapjoy.isConnected() || name == null || name.isEmpty()) {
            listener.onRequestFailure(this, new TJError(-1, Tapjoy.isConnected() ? "no placement name" : "not connected"));
            return;
        }
        listener.onRequestSuccess(this);
        contentReady = true;
        listener.onContentReady(this);
    }

    public void showContent() {
        if (!contentReady) {
            if (videoListener != null) {
                videoListener.onVideoError(this, "no content");
            }
            return;
        }
        contentReady = false;
        listener.onContentShow(this);
        if (videoListener != null) {
            videoListener.onVideoStart(this);
            videoListener.onVideoComplete(this);
        }
        listener.onContentDismiss(this);
    }
}

/*
 * Wraps a MediaPlayer drawing on a SurfaceView and forwards its events to one VideoEventListener.
 * setEventListener must come before setVideoUrl, which creates the player and starts asynchronous
 * preparation. play, pause, seekTo and the position getters do nothing or return 0 while the
 * prepared flag is unset. During playback the ticker reports the position every 250 ms and reposts
 * itself; pause, stop, completion and release remove it. Above the surface sit an image view for a
 * still frame and the controls layer, which holds the dim paused layer and a replay button.
 */
package jp.obnotia.vamp.player.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jp.obnotia.vamp.player.VAMPPlayerError;

/**
 * Plays one video file with a MediaPlayer on a surface and reports its progress every 250 ms.
 * Over the surface: the last frame once the video has ended. Its controls layer, a dim layer
 * while it is paused and the replay control, is laid out by PlayerView.
 */
final class VideoPlayerView extends FrameLayout implements SurfaceHolder.Callback {
    private final Handler handler = new Handler();
    private final ImageView frameView;
    /** Laid out by PlayerView over the end card's image. */
    final FrameLayout controls;
    private final View pausedLayer;
    private MediaPlayer player;
    private VideoEventListener listener;
    private String videoUrl;
    private boolean prepared;
    private boolean soundEnabled = true;
    private int skipState;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // The ticker stops itself once the player is gone or no longer playing, so a stale
            // post after release does not touch a null player.
            if (player != null && player.isPlaying()) {
                listener.onProgress(player.getCurrentPosition(), player.getDuration());
                handler.postDelayed(this, 250);
            }
        }
    };

    VideoPlayerView(Context context) {
        super(context);
        SurfaceView surface = new SurfaceView(context);
        surface.getHolder().addCallback(this);
        addView(surface, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        frameView = new ImageView(context);
        frameView.setVisibility(INVISIBLE);
        addView(frameView, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        controls = new FrameLayout(context);
        controls.setVisibility(INVISIBLE);
        pausedLayer = new View(context);
        pausedLayer.setBackgroundColor(0x80000000);
        pausedLayer.setVisibility(INVISIBLE);
        controls.addView(pausedLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The replay control, styled as the end card's buttons, sits at the top-left corner, which
        // the end card leaves free.
        TextView replay = BaseOverlayView.createButton(Gravity.TOP | Gravity.LEFT, "リプレイ", controls, 5, 5, 0);
        replay.setTag("replay_button");
        replay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onReplay();
            }
        });
    }

    void setEventListener(VideoEventListener listener) {
        this.listener = listener;
    }

    void setVideoUrl(String url) {
        videoUrl = url;
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Sets the flag that play, pause, seekTo and the getters check before touching the
                // player.
                prepared = true;
                listener.onVideoPrepared();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.removeCallbacks(ticker);
                // Reports the full duration as the position before onVideoEnded, because the
                // ticker's last report may fall short of the end.
                listener.onProgress(mp.getDuration(), mp.getDuration());
                listener.onVideoEnded();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                listener.onPlayerError(VAMPPlayerError.UNSPECIFIED);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            player.setDataSource(url);
            // Applies a sound setting chosen before this player existed, e.g. an earlier
            // setSoundEnabled(false).
            setSoundEnabled(soundEnabled);
            player.prepareAsync();
        } catch (Exception e) {
            listener.onPlayerError(VAMPPlayerError.UNSPECIFIED);
        }
    }

    void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (player != null) {
            // Muting is volume 0 on both channels.
            player.setVolume(enabled ? 1f : 0f, enabled ? 1f : 0f);
        }
    }

    void setSkipState(int state) {
        skipState = state;
    }

    boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    void play() {
        if (player != null && prepared && !player.isPlaying()) {
            // Hides the still frame so the surface shows again, e.g. after a replay.
            frameView.setVisibility(INVISIBLE);
            player.start();
            // Posted rather than run directly, so the first progress report comes on a later pass
            // of the main loop.
            handler.post(ticker);
            listener.onPlay();
        }
    }

    void pause() {
        if (isPlaying()) {
            player.pause();
            handler.removeCallbacks(ticker);
            listener.onPause();
        }
    }

    void stop() {
        // Like pause, but the listener is not told.
        if (isPlaying()) {
            player.pause();
            handler.removeCallbacks(ticker);
        }
    }

    void seekTo(int ms) {
        if (player != null && prepared) {
            player.seekTo(ms);
        }
    }

    int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    int getDuration() {
        return player != null && prepared ? player.getDuration() : 0;
    }

    void setControlsVisibility(int visibility) {
        controls.setVisibility(visibility);
    }

    void showPlayingControls() {
        pausedLayer.setVisibility(INVISIBLE);
    }

    void showPausedControls() {
        pausedLayer.setVisibility(VISIBLE);
    }

    /** The frame at the current position, or null when it cannot be read. */
    Bitmap getFrameBitmap() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoUrl);
            // getFrameAtTime takes microseconds, so e.g. 2500 ms becomes 2500000; the retriever
            // opens the video separately from the player.
            return retriever.getFrameAtTime(getPosition() * 1000L);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                // Released in finally, so the retriever is freed whether or not a frame was read.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    void setThumbnailPath(String path) {
        Bitmap frame = path != null ? BitmapFactory.decodeFile(path) : null;
        // A null path or an undecodable file leaves the frame view as it was.
        if (frame != null) {
            frameView.setImageBitmap(frame);
            frameView.setVisibility(VISIBLE);
        }
    }

    void release() {
        handler.removeCallbacks(ticker);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null) {
            // The player may exist before the surface does, so the display is attached whenever
            // the surface is created.
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            player.setDisplay(null);
        }
    }
}

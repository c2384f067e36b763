/*
 * Reads the broadcast id and the AdSession from the intent, then builds the end card and a
 * PlayerView that reports back to this activity. It fails at once when the session or its ad is
 * missing. Player callbacks drive a set of flags. prepared gates the resume and pause work, played
 * sends "play" once, and ended lets back close the ad. clicked turns close into cancel. closed
 * makes the first error or close the only final broadcast and finish.
 */
package jp.obnotia.vamp.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import jp.obnotia.vamp.AdResponse;
import jp.obnotia.vamp.player.cache.AdBroadcastReceiver;
import jp.obnotia.vamp.player.cache.AdSession;
import jp.obnotia.vamp.player.model.AdInfo;
import jp.obnotia.vamp.player.view.EndCardView;
import jp.obnotia.vamp.player.view.PlayerListener;
import jp.obnotia.vamp.player.view.PlayerView;

/**
 * Full-screen player of one ad: the cached video with the end card over it. It reports to the
 * VAMPPlayer that started it through local broadcasts carrying the broadcast id: play, completed,
 * failed, and at the end close, or cancel when the user clicked the ad before closing.
 */
public class VAMPPlayerActivity extends Activity implements PlayerListener {
    /**
     * Prefix of the broadcast actions; the suffixes are play, completed, cancel and close.
     */
    private static final String ACTION = "jp.obnotia.vamp.player.action.";
    private long broadcastId;
    private AdInfo ad;
    private PlayerView playerView;
    private EndCardView endCard;
    private boolean prepared;
    private boolean played;
    private boolean ended;
    private boolean clicked;
    private boolean closed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // -1 when the intent carries no id.
        broadcastId = getIntent().getLongExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier", -1L);
        AdSession session = (AdSession) getIntent().getSerializableExtra("jp.obnotia.vamp.player.AdConfigurationKey");
        if (session == null || session.getAd() == null) {
            onError(VAMPPlayerError.UNSPECIFIED);
            // Returning here leaves playerView and endCard null, which onDestroy and onBackPressed
            // check for.
            return;
        }
        ad = session.getAd();
        endCard = new EndCardView(this);
        endCard.load(session.getTag(), false);
        playerView = new PlayerView(this);
        playerView.setEndCard(endCard);
        playerView.setListener(this);
        playerView.setSession(session);
        setContentView(playerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before onPrepared there is nothing to refresh.
        if (prepared) {
            playerView.refreshVisibility();
        }
    }

    @Override
    protected void onPause() {
        if (prepared) {
            // Progress is synced only once the video is prepared.
            playerView.syncProgress();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (playerView != null) {
            playerView.release();
            playerView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first stops a ready web end card; after the video ends it closes the ad, and during
        // playback it does nothing.
        if (endCard != null && endCard.isWebCardReady()) {
            endCard.stopWebCard();
        } else if (ended) {
            close();
        }
    }

    @Override
    public void onPrepared() {
        prepared = true;
        playerView.refreshVisibility();
        // If onPrepared runs again, played keeps the "play" broadcast to one.
        if (!played) {
            played = true;
            AdBroadcastReceiver.sendAction(this, broadcastId, ACTION + "play");
        }
    }

    @Override
    public void onCompleted(boolean canGetReward) {
        ended = true;
        playerView.onShow();
        // ended and the end card's onShow happen either way; only "completed" depends on the
        // reward.
        if (canGetReward) {
            AdBroadcastReceiver.sendAction(this, broadcastId, ACTION + "completed");
        }
    }

    @Override
    public void onError(VAMPPlayerError error) {
        // closed is shared with close(), so after a failure no close is sent, and after a close no
        // failure is sent.
        if (!closed) {
            closed = true;
            AdBroadcastReceiver.sendFailure(this, broadcastId, error);
            finish();
        }
    }

    @Override
    public void onCtlClickEvent(String areaName) {
        if ("close_button".equals(areaName)) {
            close();
        } else if ("click_endcard".equals(areaName)) {
            // The web end card's own link: the page handles it, the click is only counted.
            clicked = true;
            ad.trackClick();
        } else if ("install_button".equals(areaName) || "clickable_area".equals(areaName) || "clickable_text".equals(areaName)) {
            clicked = true;
            ad.trackClick();
            // With inApp false, http links open in another app; openUrl returns false for a null
            // or empty click URL or when no app opens it.
            if (!AdResponse.openUrl(this, ad.getClickUrl(), false)) {
                AdResponse.logWarning("No click-through to open.");
            }
        }
    }

    @Override
    public void onReplayStart() {
        // Clearing ended means back no longer closes; the ad is rewound to 0, and onHide undoes
        // the onShow that onCompleted ran.
        ended = false;
        ad.setPosition(0);
        playerView.onHide();
        playerView.refreshVisibility();
    }

    @Override
    public void onPlayUpdate() {
    }

    private void close() {
        if (!closed) {
            closed = true;
            // "cancel" when any click was tracked before closing, otherwise "close".
            AdBroadcastReceiver.sendAction(this, broadcastId, ACTION + (clicked ? "cancel" : "close"));
            finish();
        }
    }
}

/*
 * Turns control bar events into actions on a PlayerView: a close tap is recorded as a tracked
 * event, and menu picks reload the embedded browser, copy its URL to the clipboard with a short
 * toast, or hand it to AdResponse.openUrl.
 */
package jp.obnotia.vamp.player.view;

import android.content.Context;
import android.widget.Toast;

import jp.obnotia.vamp.AdResponse;
import jp.obnotia.vamp.player.cache.ClipboardUtils;

final class BrowserControlHandler implements ControlListener {
    private Context context;
    private PlayerView playerView;

    BrowserControlHandler(final PlayerView playerView, final Context context) {
        this.playerView = playerView;
        this.context = context;
    }

    @Override
    public final void onClose() {
        playerView.trackEvent("close_button");
    }

    @Override
    public final void onActionSelected(final int action) {
        // Action ids are menu positions from ControlBar, so these cases follow the order of
        // MenuStrings.menuItems; unknown ids do nothing.
        switch (action) {
            case 0: // reload
                playerView.browserView.reload();
                break;
            case 1: // copy link
                ClipboardUtils.copy(context, playerView.browserView.getUrl());
                Toast.makeText(context, "リンクをコピーしました。", Toast.LENGTH_SHORT).show();
                break;
            case 2: // open in external app
                if (!AdResponse.openUrl(context, playerView.browserView.getUrl(), false)) {
                    AdResponse.logError("launch failed.");
                }
                break;
            default:
                break;
        }
    }
}

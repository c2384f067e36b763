/*
 * Opens the full-screen player activity directly, with a prepared session whose end card is a web
 * page. It then drives the screen's controls: the sound toggle, the browser bar's three-item menu,
 * a click from the page, the install button and finally close. An empty file is registered with
 * ShadowMediaPlayer as a 4000 ms clip, so the player has a video without real media. Results are
 * read from Robolectric shadows (WebView reloads, the clipboard, started activities), from the
 * server's request log, and from a receiver registered under identifier 42 that records playback
 * broadcasts in order.
 */
package jp.obnotia.vamp.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.obnotia.vamp.player.cache.AdBroadcastReceiver;
import jp.obnotia.vamp.player.cache.AdConfig;
import jp.obnotia.vamp.player.cache.AdPlaybackListener;
import jp.obnotia.vamp.player.cache.AdSession;
import jp.obnotia.vamp.player.model.AdInfo;
import jp.obnotia.vamp.player.view.BrowserView;
import standin.StandInServer;

/** The player screen's end card with a web page: the browser bar, its menu, clicks and sound. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private final StandInServer server = new StandInServer();
    private final List<String> broadcasts = new ArrayList<>();

    /**
     * Field initializers run as part of this constructor, so any checked exception they throw must
     * be declared here.
     */
    public PlayerScreenTest() throws Exception {
    }

    @After
    public void tearDown() {
        // Stops the server after each test, whether it passed or failed.
        server.stop();
    }

    /**
     * Depth-first search. It returns the root itself when it matches, otherwise the first match
     * among the children in index order, or null. A view that is not a group skips the loop
     * because the instanceof check is part of the loop condition.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void theBrowserBarReloadsCopiesOpensAndClosesAfterAClick() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File video = new File(app.getCacheDir(), "v.mp4");
        // Creates an empty file. The shadow media player uses only the path, and takes the 4000 ms
        // duration from the info registered next.
        new FileOutputStream(video).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        AdInfo ad = new AdInfo();
        ad.setMediaPath(video.getPath());
        ad.setClickThrough(server.url("/lp"));
        ad.getClickTrackings().add(new URL(server.url("/t/click")));
        // This exact string, query included, is later expected both on the clipboard and as the
        // data of the started view intent.
        String page = server.url("/page.html?button_wait=Wait&button_auto=Auto");
        // Registered under 42, the same identifier the intent carries below, so this screen's
        // broadcasts reach this receiver.
        new AdBroadcastReceiver(42, new AdPlaybackListener() {
            public void onComplete() { broadcasts.add("completed"); }
            public void onClose(boolean click) { broadcasts.add("close:" + click); }
            public void onPlay() { broadcasts.add("play"); }
            public void onFail(VAMPPlayerError err) { broadcasts.add("fail:" + err); }
        }).register(app);
        Intent intent = new Intent(app, VAMPPlayerActivity.class)
                .putExtra(VAMPPlayerTest.SESSION, new AdSession(ad, new AdConfig(), page))
                .putExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier", 42L);
        // Runs the activity through setup, then takes the decor view so tag lookups search the
        // whole window.
        View root = Robolectric.buildActivity(VAMPPlayerActivity.class, intent).setup().get().getWindow().getDecorView();
        shadowOf(getMainLooper()).idle();

        root.findViewWithTag("sound_off").performClick();
        // Tapping sound_off must bring up the sound_on control.
        assertEquals(View.VISIBLE, root.findViewWithTag("sound_on").getVisibility());

        BrowserView browser = find(root, BrowserView.class);
        WebView web = find(browser, WebView.class);
        // The bar's children are used by position: index 2 opens the menu and, later, index 0
        // closes the screen.
        ViewGroup bar = (ViewGroup) browser.getChildAt(0);
        // Reopens the menu for each item in turn (0, 1 and 2) and clicks that item through the
        // shadow's listener. The three assertions after the loop show the items reload the page,
        // copy its URL and open it in another activity.
        for (int item = 0; item < 3; item++) {
            bar.getChildAt(2).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(item));
        }
        assertEquals(1, shadowOf(web).getReloadInvocations());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(page, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(page, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "vamp://click"));
        root.findViewWithTag("install_button").performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(server.url("/lp"), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // Two hits on click tracking, one from the in-page click and one from the install tap. The
        // count is polled because the requests may reach the server after the taps return.
        VAMPPlayerTest.waitFor(() -> server.requests("/t/click").size() == 2);

        bar.getChildAt(0).performClick();
        shadowOf(getMainLooper()).idle();
        // Only play and a close with click=true were broadcast. After the earlier clicks, the
        // close counts as a click, and no completion is reported.
        assertEquals("[play, close:true]", broadcasts.toString());
    }
}

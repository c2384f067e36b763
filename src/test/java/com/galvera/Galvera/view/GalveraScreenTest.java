/*
 * Checks the splash that GalveraActivity shows over its WebView. Galvera.start opens the start
 * page with the splash reading "Loading…" until the page finishes, a load error or a timeout turns
 * the splash into retry and close controls, and retry loads the page again. Page events are fed by
 * calling the shadow WebView's client directly, and two helpers read the splash's status text and
 * the visibility of its parts.
 */
package com.galvera.Galvera.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.GalveraTestCase;
import com.galvera.Galvera.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalveraScreenTest extends GalveraTestCase {

    private String status(GalveraActivity screen) {
        return ((TextView) screen.splash.findViewById(R.id.splashScreenStatusText)).getText().toString();
    }

    private int visibility(GalveraActivity screen, int id) {
        return screen.splash.findViewById(id).getVisibility();
    }

    @Test
    public void startOpensTheStartPageUnderTheSplashUntilItLoads() {
        // Starting also sends requests to the site's test and prefetch endpoints; the test waits
        // for both once the screen is open.
        Galvera.start(game, site.settings(), "client-1", "secret-1", "x-game://auth");
        GalveraActivity screen = openScreen();

        assertEquals(site.server.url("/home"), shadowOf(screen.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, screen.splash.getVisibility());
        assertEquals("Loading…", status(screen));
        await(() -> !site.server.requests("/abtest/tests").isEmpty() && !site.server.requests("/api/prefetch").isEmpty());

        // A finished load of the start page hides the splash; the error test shows that an earlier
        // error keeps it up.
        shadowOf(screen.webView).getWebViewClient().onPageFinished(screen.webView, site.server.url("/home"));
        assertEquals(View.GONE, screen.splash.getVisibility());

        Galvera.hideGalvera();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFailedOrSlowPageOffersRetryAndRetryLoadsAgain() {
        AppLauncher.launch(AppLauncher.createIntent(ViewAction.HOME), null);
        GalveraActivity screen = openScreen();
        assertEquals(View.INVISIBLE, visibility(screen, R.id.splashScreenRetryButton));

        // A received error shows the connection message and swaps the progress bar for the retry
        // button.
        shadowOf(screen.webView).getWebViewClient().onReceivedError(screen.webView, -2, "no host", site.server.url("/home"));
        assertEquals("Could not connect to Galvera.", status(screen));
        assertEquals(View.VISIBLE, visibility(screen, R.id.splashScreenRetryButton));
        assertEquals(View.INVISIBLE, visibility(screen, R.id.splashScreenProgressBar));
        // A page that finishes after the error leaves the error shown.
        shadowOf(screen.webView).getWebViewClient().onPageFinished(screen.webView, site.server.url("/home"));
        assertEquals(View.VISIBLE, screen.splash.getVisibility());

        // Loading about:blank first changes the last loaded URL, so the later check proves that
        // retry loaded /home again.
        screen.webView.loadUrl("about:blank");
        screen.splash.findViewById(R.id.splashScreenRetryButton).performClick();
        assertEquals("Loading…", status(screen));
        assertEquals(site.server.url("/home"), shadowOf(screen.webView).getLastLoadedUrl());

        // Idling the main looper for TIMEOUT_MS lets the retried load time out, which shows the
        // timeout message and the close button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GalveraActivity.TIMEOUT_MS));
        assertEquals("The connection timed out.", status(screen));
        assertEquals(View.VISIBLE, visibility(screen, R.id.splashScreenCloseButton));

        // Closing finishes the screen but leaves the splash up.
        screen.splash.findViewById(R.id.splashScreenCloseButton).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(screen.splash.getVisibility() == View.GONE);
    }
}

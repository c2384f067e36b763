/*
 * Drives the account flows against the test site the base class starts: device login, login
 * through the on-screen page, cancellation, a refused client secret, and connecting a further
 * service. A shared listener appends each login result or error to one list, which the tests poll
 * with await while background work runs. currentAccount is static, so each test starts by clearing
 * it.
 */
package com.galvera.Galvera.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import com.galvera.Galvera.GalveraTestCase;
import com.galvera.Galvera.config.OAuthClient;
import com.galvera.Galvera.device.DeviceInfo;
import com.galvera.Galvera.view.GalveraActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends GalveraTestCase {
    /**
     * Holds Account objects on success and Exception objects on failure, in arrival order; tests
     * cast each entry to the kind they expect.
     */
    private final List<Object> results = new ArrayList<>();
    private final LoginListener recorder = new LoginListener() {
        @Override
        public boolean onLogin(Account user) {
            results.add(user);
            return true;
        }

        @Override
        public boolean onError(Exception ex) {
            results.add(ex);
            return true;
        }
    };

    @Before
    public void loggedOut() {
        AccountManager.currentAccount = null;
    }

    /**
     * The persisted account JSON under key "data", or null when nothing was ever written.
     */
    private String saved() {
        return game.getSharedPreferences("EpAccountPrefsFile", Context.MODE_PRIVATE).getString("data", null);
    }

    /**
     * Depth-first search of the view tree; returns the first WebView found, or null.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Follows the site's redirect inside the screen, as the WebView would. */
    private void followRedirect(GalveraActivity screen, String link) throws Exception {
        WebView web = findWebView(screen.getWindow().getDecorView());
        // redirectOf fetches the link without following it and returns its Location header; the
        // screen's client must claim that URL by returning true.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirectOf(link)));
    }

    @Test
    public void deviceLoginCreatesTheUserTradesItsTokenAndSavesTheAccount() throws Exception {
        // No screen is opened on this path; the test only waits for the listener's result.
        AccountManager.ensureLoggedIn(true, recorder);
        await(() -> !results.isEmpty());

        Account account = (Account) results.get(0);
        assertSame(account, AccountManager.getAccount());
        assertEquals(DeviceInfo.getDeviceId(), account.user.toJson().getString("identifier"));
        JSONObject saved = new JSONObject(saved());
        assertEquals("[\"basic\",\"video\"]", saved.getJSONArray("scopes").toString());

        // Clearing the in-memory account and restoring it shows the token survives the round trip
        // through preferences.
        AccountManager.currentAccount = null;
        AccountManager.restoreAccount();
        assertEquals(account.accessToken, AccountManager.getAccount().accessToken);
    }

    @Test
    public void theLoginScreensTokenBecomesTheAccountAndLogoutClearsIt() throws Exception {
        AccountManager.login(recorder);
        GalveraActivity screen = openScreen();
        String page = shadowOf(findWebView(screen.getWindow().getDecorView())).getLastLoadedUrl();
        // The authorize URL carries the client id and the URL-encoded redirect URI set in the base
        // class.
        assertEquals(site.server.url("/oauth/authorize?response_type=token&client_id=client-1&redirect_uri=x-game%3A%2F%2Fauth"), page);

        followRedirect(screen, site.server.url("/oauth/authorize/done?username=ann&redirect_uri=x-game://auth"));
        assertTrue(screen.isFinishing());
        await(() -> !results.isEmpty());
        Account account = (Account) results.get(0);
        assertEquals("ann", account.user.toJson().getString("identifier"));
        assertTrue(saved().contains(account.accessToken));

        List<Account> loggedOut = new ArrayList<>();
        AccountManager.addLogoutListener(user -> loggedOut.add(user));
        AccountManager.logout();
        assertEquals(List.of(account), loggedOut);
        assertFalse(AccountManager.isLoggedIn());
        // After logout the saved entry is an empty string rather than removed, so saved() returns
        // "" and not null.
        assertEquals("", saved());
    }

    @Test
    public void canceledLoginAndRefusedTokenReportErrors() {
        AccountManager.login(recorder);
        // Backing out reports the error right away, so no await is needed before reading results.
        openScreen().onBackPressed();
        assertEquals("Auth canceled", ((Exception) results.remove(0)).getMessage());

        // A wrong secret makes the site refuse the token exchange, and its error code becomes the
        // exception message.
        OAuthClient.clientSecret = "wrong";
        AccountManager.ensureLoggedIn(true, recorder);
        await(() -> !results.isEmpty());
        assertEquals("invalid_client", ((Exception) results.get(0)).getMessage());
        assertNull(AccountManager.getAccount());
    }

    @Test
    public void aMissingServiceIsConnectedThroughTheConnectScreen() throws Exception {
        AccountManager.ensureLoggedIn(true, recorder);
        await(() -> !results.isEmpty());
        List<String> outcome = new ArrayList<>();
        AuthCallback callback = new AuthCallback() {
            @Override
            public boolean onSuccess() {
                return outcome.add("connected");
            }

            @Override
            public boolean onFailure(Exception ex) {
                return outcome.add(ex.getMessage());
            }
        };

        AccountManager.ensureServiceConnected("twitter", callback);
        // The connect screen starts only after background work, so the test waits for the started
        // activity before opening it.
        await(() -> shadowOf(game).peekNextStartedActivity() != null);
        GalveraActivity screen = openScreen();
        WebView web = findWebView(screen.getWindow().getDecorView());
        assertEquals(site.server.url("/connect/twitter?redirect_uri=x-galvera%3A%2F%2Fconnection"), shadowOf(web).getLastLoadedUrl());
        // The connect page is loaded with the bearer token header, so the site can tell which user
        // is connecting.
        assertEquals("Bearer " + AccountManager.getAccount().accessToken, shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
        String userId = AccountManager.getAccount().user.toJson().getString("id");
        followRedirect(screen, site.server.url("/connect/twitter/" + userId + "?redirect_uri=x-galvera://connection"));
        assertEquals(List.of("connected"), outcome);

        // A differently cased name counts as already connected: the callback fires again and no
        // screen starts.
        AccountManager.ensureServiceConnected("Twitter", callback);
        await(() -> outcome.size() == 2);
        assertEquals("connected", outcome.get(1));
        assertNull(shadowOf(game).peekNextStartedActivity());
    }
}

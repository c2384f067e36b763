package com.galvera.Galvera;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.galvera.Galvera.communication.AppContext;
import com.galvera.Galvera.config.AppConfig;
import com.galvera.Galvera.config.OAuthClient;
import com.galvera.Galvera.view.GalveraActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import standin.GalveraSite;

/** A game activity and the stand-in site, with the SDK configured for them. */
public abstract class GalveraTestCase {
    protected GalveraSite site;
    protected Activity game;

    @Before
    public void setUpGame() throws Exception {
        site = new GalveraSite("client-1", "secret-1");
        game = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.setActivity(game);
        // Copies every site setting into AppConfig before any test code runs.
        for (Map.Entry<String, String> setting : site.settings().entrySet()) AppConfig.set(setting.getKey(), setting.getValue());
        // These must match the credentials the site was created with; AccountTest shows a
        // different secret being refused with invalid_client.
        OAuthClient.clientId = "client-1";
        OAuthClient.clientSecret = "secret-1";
        OAuthClient.redirectUri = "x-game://auth";
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /** Runs the main looper until the condition holds; background tasks run on real threads. */
    public static void await(BooleanSupplier condition) {
        // The limit is 20 seconds, with the condition polled every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Idling runs whatever worker threads have posted to the main looper, which is how
            // their results reach the test.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Follows a site link as the WebView would, and returns where the site redirects. */
    protected String redirectOf(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Without this the connection would follow the redirect, and the Location header would be
        // lost.
        connection.setInstanceFollowRedirects(false);
        try {
            return connection.getHeaderField("Location");
        } finally {
            connection.disconnect();
        }
    }

    /** The Galvera screen the game was last asked to start. */
    protected GalveraActivity openScreen() {
        // This consumes the recorded intent, so each call takes the next started activity.
        Intent intent = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(GalveraActivity.class, intent).setup().get();
    }
}

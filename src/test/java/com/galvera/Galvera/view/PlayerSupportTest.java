package com.galvera.Galvera.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.galvera.Galvera.GalveraTestCase;
import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.EventBridge;
import com.galvera.Galvera.config.AppConfig;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.model.AppInfo;
import com.galvera.Galvera.view.ActivityNavigator.NavigationMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerSupportTest extends GalveraTestCase {
    private final List<Integer> results = new ArrayList<>();
    private final ActivityResultListener recorder = (code, data, extras) -> results.add(code);

    @Test
    public void pagesOpenOnTheirPathAndOneScreenReplacesTheOther() {
        ActivityNavigator.open("/videos/42", NavigationMode.OLD_OR_NEW_ACTIVITY, recorder);
        GalveraActivity first = openScreen();
        assertEquals(site.server.url("/videos/42"), shadowOf(first.webView).getLastLoadedUrl());

        ActivityNavigator.open("/users/5", NavigationMode.OLD_OR_NEW_ACTIVITY, recorder);
        assertTrue(first.isFinishing());
        assertEquals(List.of(0), results);
        GalveraActivity second = openScreen();
        assertEquals(site.server.url("/users/5"), shadowOf(second.webView).getLastLoadedUrl());

        ActivityNavigator.openForResult(NavigationMode.NEW_ACTIVITY, recorder, 17);
        GalveraActivity third = openScreen();
        assertFalse(second.isFinishing());
        assertEquals(site.server.url("/home"), shadowOf(third.webView).getLastLoadedUrl());
        third.onBackPressed();
        assertEquals(List.of(0, 0), results);
    }

    @Test
    public void installedGamesLaunchAndOthersOpenTheirStorePage() throws Exception {
        AppInfo app = new AppInfo(new JSONObject().put("package_name", "com.example.game"));
        assertFalse(GalveraDevice.isAppInstalled("com.example.game"));
        new AppStoreOpener(app).run();
        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.game"), store.getData());

        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        shadowOf(game.getPackageManager()).installPackage(info);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("com.example.game", "com.example.game.Main");
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game"),
                resolveInfo("com.example.game", "com.example.game.Main"));
        assertTrue(GalveraDevice.isAppInstalled("com.example.game"));
        AppLauncher.launch("com.example.game");
        Intent launched = shadowOf(game).getNextStartedActivity();
        assertEquals(main.getComponent(), launched.getComponent());
    }

    private static android.content.pm.ResolveInfo resolveInfo(String pkg, String cls) {
        android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = cls;
        return ri;
    }

    @Test
    public void anImageButtonShowsTheImageAtItsUrl() {
        Bitmap bitmap = Bitmap.createBitmap(5, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        site.media("ann.png", "image/png", png.toByteArray());

        GalveraImageButton button = new GalveraImageButton(game, null);
        button.setNormalStateUrl(site.server.url("/media/ann.png"));
        await(() -> button.getDrawable() instanceof BitmapDrawable);
        assertEquals(5, ((BitmapDrawable) button.getDrawable()).getBitmap().getWidth());
        assertEquals(Color.RED, ((BitmapDrawable) button.getDrawable()).getBitmap().getPixel(2, 2));
        assertNotNull(new GalveraImageView(game, null));
    }

    @Test
    public void idsDifferAndTheBarHeightIs48dp() {
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < 100; i++) ids.add(ViewIdGenerator.generateId());
        assertEquals(100, ids.size());
        int expected = (int) (48 * game.getResources().getDisplayMetrics().density + 0.5f);
        assertEquals(expected, AppConfig.getInt(4003));
        assertNotEquals(0, expected);
    }

    @Test
    public void playerEventsArePostedInTheirCategory() throws Exception {
        EventBridge.sendEvent(null, "galveraButtonPressed");
        EventBridge.sendEvent(null, "cfVideoSelect", new JSONObject().put("index", "endscreen"));
        EventBridge.sendEvent(null, "appstoreButton", null, "event/click");
        await(() -> site.events.size() == 3);

        assertEquals(2, site.server.requests("/event/player").size());
        assertEquals(1, site.server.requests("/event/click").size());
        Set<String> seen = new HashSet<>();
        for (JSONObject event : site.events) seen.add(event.getString("eventType") + " " + event.get("data"));
        assertEquals(Set.of("galveraButtonPressed null", "cfVideoSelect {\"index\":\"endscreen\"}", "appstoreButton null"), seen);
    }
}

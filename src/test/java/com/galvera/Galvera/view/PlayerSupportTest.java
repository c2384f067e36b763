/*
 * Checks how ActivityNavigator stacks GalveraActivity screens. OLD_OR_NEW_ACTIVITY replaces the
 * open screen, which finishes and reports result code 0 to its listener, while NEW_ACTIVITY opens
 * over the current one. The listener only appends result codes, so the list shows how many screens
 * reported back and with what code.
 */
package com.galvera.Galvera.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.galvera.Galvera.GalveraTestCase;
import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.view.ActivityNavigator.NavigationMode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerSupportTest extends GalveraTestCase {
    private final List<Integer> results = new ArrayList<>();
    private final ActivityResultListener recorder = (code, data, extras) -> results.add(code);

    @Test
    public void oneScreenReplacesTheOtherAndANewOneOpensOverIt() {
        ActivityNavigator.open("/videos/42", NavigationMode.OLD_OR_NEW_ACTIVITY, recorder);
        GalveraActivity first = openScreen();
        // The second open finishes the first screen, which reports 0.
        ActivityNavigator.open("/users/5", NavigationMode.OLD_OR_NEW_ACTIVITY, recorder);
        assertTrue(first.isFinishing());
        assertEquals(List.of(0), results);
        GalveraActivity second = openScreen();

        // With no path given, the new screen loads the start page; backing out of it reports 0
        // again.
        ActivityNavigator.openForResult(NavigationMode.NEW_ACTIVITY, recorder, 17);
        GalveraActivity third = openScreen();
        assertFalse(second.isFinishing());
        assertEquals(site.server.url("/home"), shadowOf(third.webView).getLastLoadedUrl());
        third.onBackPressed();
        assertEquals(List.of(0, 0), results);
    }
}

/*
 * Checks that sending an email opens a screen which starts a send intent with the message fields,
 * leaves unset cc and bcc out, and reports completion only once the email app returns, even when
 * canceled, after which the screen finishes.
 */
package com.galvera.Galvera.communication.email;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.GalveraTestCase;
import com.galvera.Galvera.view.GalveraActivity;

import com.galvera.Galvera.model.EmailMessage;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmailIntentTest extends GalveraTestCase {

    @Test
    public void aMessageOpensTheEmailAppAndItsReturnIsReported() {
        EmailMessage message = new EmailMessage();
        message.to = new String[] {"friend@example.com"};
        message.subject = "My best run";
        message.text = "Watch it!";

        AtomicBoolean done = new AtomicBoolean();
        Galvera.sendEmail(message, () -> done.set(true));
        GalveraActivity screen = openScreen();
        // The screen, not the game activity, starts the email app for a result, so the result is
        // delivered to the screen.
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;

        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("message/rfc822", intent.getType());
        assertArrayEquals(message.to, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("My best run", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Watch it!", intent.getStringExtra(Intent.EXTRA_TEXT));
        // Unset cc and bcc add no extras at all rather than empty ones.
        assertFalse(intent.hasExtra(Intent.EXTRA_CC));
        assertFalse(intent.hasExtra(Intent.EXTRA_BCC));

        assertFalse(done.get());
        // RESULT_CANCELED still counts as done; completion only waits for the email app to return.
        shadowOf(screen).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertTrue(done.get());
        assertTrue(screen.isFinishing());
    }
}

/*
 * Checks on the camera shadow that creating the preview surface applies the given parameters,
 * attaches the holder as display and starts the preview, and that destroying the surface stops it.
 */
package com.galvera.Galvera.facecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {

    @Test
    public void thePreviewRunsWhileItsSurfaceLives() {
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(320, 240);
        CameraPreview preview = new CameraPreview(RuntimeEnvironment.getApplication(), camera, parameters);

        // The surface callbacks are invoked by hand with the view's own holder, since no window
        // creates a surface here.
        preview.surfaceCreated(preview.getHolder());
        assertTrue(shadowOf(camera).isPreviewing());
        assertSame(preview.getHolder(), shadowOf(camera).getPreviewDisplay());
        assertEquals(320, camera.getParameters().getPreviewSize().width);

        preview.surfaceDestroyed(preview.getHolder());
        assertFalse(shadowOf(camera).isPreviewing());
        // Released here because the test opened the camera.
        camera.release();
    }
}

/*
 * Drives FaceCam against a registered TestHost and Robolectric's camera and permission shadows. It
 * covers the permission prompt and its answer, a preview session started and stopped on a front
 * camera, the cases where no session starts, and the corner saved with the session. Each test
 * reads FaceCam's fields directly and checks what reached the host through TestHost.calls, which
 * setUp empties so only calls made during that test count.
 */
package com.galvera.Galvera.facecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.galvera.Galvera.GalveraFaceCamPreviewOrigin;
import com.galvera.Galvera.GalveraTestCase;
import com.galvera.Galvera.TestHost;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.session.AudioTrackStore;
import com.galvera.Galvera.session.AudioTrackStoreProvider;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class FaceCamTest extends GalveraTestCase {
    /**
     * JUnit makes a new test instance for each test, so permissionsGranted, camera and previewing
     * start unset in every test.
     */
    private final FaceCam faceCam = new FaceCam();

    @Before
    public void registerHost() {
        // TestHost's calls list and textureId are static and shared by every test, so both are
        // reset here before each one.
        GalveraNativeBridge.registerHost(TestHost.class);
        TestHost.calls.clear();
        TestHost.textureId = 7;
        // Registers a front camera at index 0 with sensor orientation 270; the preview test's
        // expected display orientation of 90 equals (360 - 270) % 360.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
    }

    @After
    public void unregisterHost() {
        // Unregisters the host so later tests don't report into TestHost.
        GalveraNativeBridge.registerHost(null);
    }

    @Test
    public void permissionsAreAskedOfThePlayerAndTheAnswerSentToTheGame() {
        faceCam.requestPermissions();
        // The prompt may start after requestPermissions returns, so the test waits for the started
        // activity and then builds that PermissionActivity from its intent.
        await(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        GalveraDevice.PermissionActivity prompt = Robolectric.buildActivity(GalveraDevice.PermissionActivity.class, intent).setup().get();
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        assertEquals(List.of(asked), List.of(shadowOf(prompt).getLastRequestedPermission().requestedPermissions));

        // The grant and both hardware features are in place before the answer is delivered with
        // request code 1, so whatever runs on the answer finds them present.
        shadowOf(game.getApplication()).grantPermissions(asked);
        shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        prompt.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        assertTrue(prompt.isFinishing());
        // The answer reaches the game as the host call "FACECAM_PERMISSIONS_RESULT 1", and FaceCam
        // records it in permissionsGranted.
        await(() -> TestHost.calls.contains("FACECAM_PERMISSIONS_RESULT 1"));
        assertTrue(faceCam.permissionsGranted);
    }

    @Test
    public void aPreviewRunsTheFrontCameraIntoTheGamesTexture() {
        // Permission is set directly, skipping the prompt; textureId 7 from setUp is non-zero, so
        // a session can start.
        faceCam.permissionsGranted = true;
        faceCam.startPreview(false);
        await(() -> TestHost.calls.contains("FACECAM_SESSION_STARTED"));

        assertTrue(faceCam.previewing);
        assertNotNull(faceCam.surfaceTexture);
        assertTrue(shadowOf(faceCam.camera).isPreviewing());
        assertEquals(90, shadowOf(faceCam.camera).getDisplayOrientation());
        // Kept in a local because stopPreview clears faceCam.camera; the release is checked on
        // this object afterwards.
        Camera camera = faceCam.camera;

        faceCam.stopPreview(true, false);
        await(() -> TestHost.calls.contains("FACECAM_SESSION_STOPPED"));
        // The exact list fixes the order: the bridge call that starts the session comes before the
        // started event, the same for stop, and nothing else is sent.
        assertEquals(List.of("faceCamStartSession", "FACECAM_SESSION_STARTED", "faceCamStopSession", "FACECAM_SESSION_STOPPED"), TestHost.calls);
        assertTrue(shadowOf(camera).isReleased());
        assertNull(faceCam.camera);
    }

    @Test
    public void withoutAGameTextureOrPermissionNoSessionStarts() {
        // The first call lacks permission and the second has permission but textureId 0;
        // TestHost.calls staying empty shows that neither reached the host.
        faceCam.startPreview(false);
        faceCam.permissionsGranted = true;
        TestHost.textureId = 0;
        faceCam.startPreview(false);

        assertFalse(faceCam.previewing);
        assertNull(faceCam.camera);
        assertTrue(TestHost.calls.isEmpty());
    }

    @Test
    public void aCameraThatCannotBeSetUpIsGivenBack() {
        // The test opens camera 0, gives it preview sizes and releases it before FaceCam opens it;
        // FaceCam must then stay not previewing, hold no camera and send nothing.
        Camera broken = Camera.open(0);
        shadowOf(broken.getParameters()).initSupportedPreviewSizes();
        broken.release();
        faceCam.permissionsGranted = true;
        faceCam.startPreview(false);

        assertFalse(faceCam.previewing);
        assertNull(faceCam.camera);
        assertTrue(TestHost.calls.isEmpty());
    }

    @Test
    public void theCornerIsKeptWithTheSession() {
        AudioTrackStore session = AudioTrackStoreProvider.getStore();
        // The corner is kept both where FaceCam.getSavedCorner reads it and as the "camera_corner"
        // string in the session's clientMetadata.
        FaceCam.saveCameraCorner(GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT, session);
        assertEquals(GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT, FaceCam.getSavedCorner());
        assertEquals("BottomRight", session.clientMetadata.optString("camera_corner"));
        session.clean();
    }
}

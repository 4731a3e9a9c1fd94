/*
 * Drives SbPostLollipopCamera through CameraRig to cover opening by facing, callback buffer
 * handout, manual exposure against the ranges, the focus sweep, a focus request made before start,
 * the preview transform and listener events. Each test builds its own rig and calls sync before
 * reading the request the session last got.
 */
package com.belritra.base.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.util.Range;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCaptureSession.class, ShadowFrameReader.class, ShadowFrameReader.Planes.class})
public class CameraTest {

    // AF modes AUTO and CONTINUOUS_PICTURE, for a back camera with autofocus.
    private static final int[] AF = {CaptureRequest.CONTROL_AF_MODE_AUTO, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE};

    // Registers camera 0 without starting it, so a test can act before start.
    private static CameraRig back(Range<Long> exposure, Range<Integer> iso, Float minFocus, boolean reuse) throws Exception {
        CameraRig rig = new CameraRig(SbICamera.CameraFacing.BACK, reuse);
        shadowOf(rig.manager).addCamera("0", CameraRig.characteristics(CameraCharacteristics.LENS_FACING_BACK,
                exposure, iso, AF, minFocus));
        return rig;
    }

    @Test
    public void startOpensTheCameraFacingThePreferredWay() throws Exception {
        for (SbICamera.CameraFacing facing : SbICamera.CameraFacing.values()) {
            CameraRig rig = new CameraRig(facing, true);
            if (facing == SbICamera.CameraFacing.BACK) {
                // Cameras are added only on the first pass, BACK. They stay registered for the
                // FRONT pass, where camera 0 is the front one and camera 1 the back one.
                shadowOf(rig.manager).addCamera("0", CameraRig.characteristics(CameraCharacteristics.LENS_FACING_FRONT,
                        null, null, new int[] {CaptureRequest.CONTROL_AF_MODE_OFF}, null));
                shadowOf(rig.manager).addCamera("1", CameraRig.characteristics(CameraCharacteristics.LENS_FACING_BACK,
                        null, null, AF, null));
            }
            rig.start();
            assertTrue(rig.camera.isRunning());
            // Start reports event 0 with no text, and nothing else.
            assertEquals(List.of("0 "), rig.heard);
            // the front camera has the fixed focus bit, the back one the manual and auto bits
            assertEquals(facing == SbICamera.CameraFacing.BACK ? 6 : 1, rig.camera.getSupportedFocusBitMask());
            rig.camera.close();
            rig.sync();
            assertFalse(rig.camera.isRunning());
        }
    }

    @Test
    public void eachBufferIsHandedOutOnceUntilReused() throws Exception {
        CameraRig rig = back(null, null, null, false).start();
        rig.frame(50);
        rig.frame(60);
        // The second frame is dropped because its buffer was never handed back; 921600 is 1280
        // times 720.
        assertEquals(List.of("921600 bytes, mean 50"), rig.buffers);
        // Resetting makes the buffers available again, so the frame at 70 gets through.
        rig.camera.resetCallbackBuffers();
        rig.frame(70);
        assertEquals(List.of("921600 bytes, mean 50", "921600 bytes, mean 70"), rig.buffers);
    }

    @Test
    public void autoExposureFollowsTheFramesWithinTheRanges() throws Exception {
        CameraRig rig = back(new Range<>(1_000_000L, 400_000_000L), new Range<>(100, 1600), null, true).start();
        // With both ranges given, the camera turns auto exposure off and sets exposure and ISO
        // itself.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, (int) CameraRig.request(CaptureRequest.CONTROL_AE_MODE));
        // the middle of 1 to 100 ms and of ISO 100 to 800: the ranges are capped there
        assertEquals(50_500_000L, (long) CameraRig.request(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals(450, (int) CameraRig.request(CaptureRequest.SENSOR_SENSITIVITY));
        rig.frame(32);
        // A mean of 32 gives gain 4: 50.5 ms times 4 clamps to 100 ms, and ISO 450 * 4 * 50.5 /
        // 100, about 909, clamps to 800.
        assertEquals(100_000_000L, (long) CameraRig.request(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals(800, (int) CameraRig.request(CaptureRequest.SENSOR_SENSITIVITY));
        rig.frame(250);
        // A mean of 250 gives gain 0.512: 100 ms becomes 51.2 ms, and ISO 800 * 0.512 * 100 / 51.2
        // stays at 800.
        assertEquals(51_200_000L, (long) CameraRig.request(CaptureRequest.SENSOR_EXPOSURE_TIME));
        rig.frame(140);
        // 140 is within 16 of 128, so nothing changes.
        assertEquals(51_200_000L, (long) CameraRig.request(CaptureRequest.SENSOR_EXPOSURE_TIME));
    }

    @Test
    public void withoutRangesAutoExposureStaysOnAtTheLowestCompensation() throws Exception {
        back(null, null, null, true).start();
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int) CameraRig.request(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(-2, (int) CameraRig.request(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        // Without ranges, auto exposure stays on, compensation sits at the bottom of the rig's -2
        // to 2 range, and the frame rate is fixed at 30 fps.
        assertEquals(new Range<>(30, 30), CameraRig.request(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
    }

    @Test
    public void continuousFocusSweepsTheLensBetweenItsBounds() throws Exception {
        // A minimum focus distance of 10 diopters makes the camera drive the lens itself for
        // continuous focus.
        CameraRig rig = back(null, null, 10f, true).start();
        rig.camera.handleAutoFocusEvent(new SbICamera.AutoFocusEvent(null, null));
        List<Float> distances = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            rig.frame(128);
            distances.add(CameraRig.request(CaptureRequest.LENS_FOCUS_DISTANCE));
            Thread.sleep(60);
        }
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int) CameraRig.request(CaptureRequest.CONTROL_AF_MODE));
        // The distance starts at 4, must reach 7 later and end below it, and never leaves the
        // range 4 to 7.
        assertEquals(4f, distances.get(0), 0);
        int top = distances.indexOf(7f);
        assertTrue(distances.toString(), top > 0 && distances.get(distances.size() - 1) < 7f);
        for (float distance : distances) {
            assertTrue(distances.toString(), distance >= 4f && distance <= 7f);
        }
        // no minimum focus distance: the camera's own continuous focus
        shadowOf(rig.manager).removeCamera("0");
        CameraRig fixed = back(null, null, null, true).start();
        fixed.camera.handleAutoFocusEvent(new SbICamera.AutoFocusEvent(null, null));
        fixed.frame(128);
        // Without one, continuous focus is left to the camera's own CONTINUOUS_PICTURE mode.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) CameraRig.request(CaptureRequest.CONTROL_AF_MODE));
    }

    @Test
    public void focusOnAreaAskedBeforeStartRunsOnceStarted() throws Exception {
        CameraRig rig = back(null, null, 10f, true);
        // Made before start, so it is only kept pending, and start must apply it.
        rig.camera.handleAutoFocusEvent(new SbICamera.AutoFocusEvent(null, new Rect(10, 10, 50, 50)));
        rig.start();
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) CameraRig.request(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) CameraRig.request(CaptureRequest.CONTROL_AF_TRIGGER));
        // The focus region carries the rect as given.
        assertEquals(new Rect(10, 10, 50, 50), CameraRig.request(CaptureRequest.CONTROL_AF_REGIONS)[0].getRect());
    }

    @Test
    public void displayOrientationScalesTheBufferOverTheViewAndTurnsIt() throws Exception {
        CameraRig rig = back(null, null, null, true).start();
        float w = rig.view.getWidth();
        float h = rig.view.getHeight();
        for (int deg : new int[] {90, 0}) {
            rig.camera.setDisplayOrientation(deg);
            rig.sync();
            shadowOf(Looper.getMainLooper()).idle();
            RectF mapped = new RectF(0, 0, w, h);
            rig.view.getTransform(new Matrix()).mapRect(mapped);
            // the 720x1280 buffer fills the view; at 0 degrees it is turned on its side
            float scale = deg == 90 ? Math.max(h / 1280, w / 720) : Math.max(h / 720, w / 1280);
            assertEquals(deg == 90 ? 720 * scale : 1280 * scale, mapped.width(), 0.01);
            assertEquals(deg == 90 ? 1280 * scale : 720 * scale, mapped.height(), 0.01);
            // Centred vertically on the view in both orientations.
            assertEquals(h / 2, mapped.centerY(), 0.01);
        }
    }

    @Test
    public void errorsAndStopsReachTheListeners() throws Exception {
        CameraRig rig = back(null, null, null, true).start();
        // Private fields read by reflection so the test can deliver a device error.
        CameraDevice.StateCallback callback = ReflectionHelpers.getField(rig.camera, "mCameraStateCallback");
        CameraDevice device = ReflectionHelpers.getField(rig.camera, "mDevice");
        // an error once the camera is open is told, and the camera closed
        ShadowCaptureSession.handler.post(() -> callback.onError(device, CameraDevice.StateCallback.ERROR_CAMERA_IN_USE));
        rig.sync();
        assertFalse(rig.camera.isRunning());
        // The camera can start again after an error.
        rig.start();
        assertTrue(rig.camera.isRunning());
        // A disconnect stops the camera and is reported as event 1.
        shadowOf(rig.manager).triggerDisconnect();
        rig.sync();
        assertFalse(rig.camera.isRunning());
        // no camera facing the preferred way
        shadowOf(rig.manager).removeCamera("0");
        // With no camera left, start reports event 2 and, as the list shows, no event 0.
        rig.camera.start(rig.activity);
        rig.sync();
        assertEquals(List.of("0 ", "2 camera already in use", "0 ", "1 ", "2 no camera available"), rig.heard);
        rig.camera.close();
    }
}

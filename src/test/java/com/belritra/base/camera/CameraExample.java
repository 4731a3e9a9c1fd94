/*
 * Runs the camera2 camera against one back camera whose ranges, focus modes and frames come from
 * system properties. It prints the capture request after the frames, after a focus-on-area request
 * and after a display turn, and finally prints what the listeners heard across close. CameraRig
 * handles setup and waits on the camera's thread between steps, so each printout reflects
 * everything sent before it.
 */
package com.belritra.base.camera;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.util.Range;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * Start: the camera2 camera on a back camera. -Dexposure=LO:HI (ns) -Diso=LO:HI (none: AE on)
 * -Daf=MODE,... -DminFocus=DIOPTERS -Dframes=GREY,... -Dorientation=DEGREES.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCaptureSession.class, ShadowFrameReader.class, ShadowFrameReader.Planes.class})
public class CameraExample {

    @Test
    public void run() throws Exception {
        String exposure = System.getProperty("exposure");
        String iso = System.getProperty("iso");
        String minFocus = System.getProperty("minFocus");
        // exposure and iso are LO:HI pairs. af lists CaptureRequest AF mode constants, with the
        // default 1,4 meaning AUTO and CONTINUOUS_PICTURE. An absent range or minFocus is left out
        // of the characteristics.
        CameraCharacteristics characteristics = CameraRig.characteristics(
                CameraCharacteristics.LENS_FACING_BACK,
                exposure == null ? null : new Range<>(Long.parseLong(exposure.split(":")[0]), Long.parseLong(exposure.split(":")[1])),
                iso == null ? null : new Range<>(Integer.parseInt(iso.split(":")[0]), Integer.parseInt(iso.split(":")[1])),
                Arrays.stream(System.getProperty("af", "1,4").split(",")).mapToInt(Integer::parseInt).toArray(),
                minFocus == null ? null : Float.parseFloat(minFocus));
        // The rig is told to reuse, so the callback hands back each buffer and every frame can be
        // delivered.
        CameraRig rig = new CameraRig(SbICamera.CameraFacing.BACK, true);
        shadowOf(rig.manager).addCamera("0", characteristics);
        rig.start();
        // No area is given, so this asks for continuous focus.
        rig.camera.handleAutoFocusEvent(new SbICamera.AutoFocusEvent(null, null));
        for (String grey : System.getProperty("frames", "60,200").split(",")) {
            rig.frame(Integer.parseInt(grey));
            Thread.sleep(100);
        }
        System.out.println("buffers: " + rig.buffers);
        System.out.println("AE mode " + CameraRig.request(CaptureRequest.CONTROL_AE_MODE)
                + ", exposure " + CameraRig.request(CaptureRequest.SENSOR_EXPOSURE_TIME)
                + " ns, ISO " + CameraRig.request(CaptureRequest.SENSOR_SENSITIVITY)
                + ", compensation " + CameraRig.request(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION)
                + ", fps " + CameraRig.request(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
        System.out.println("continuous focus: AF mode " + CameraRig.request(CaptureRequest.CONTROL_AF_MODE)
                + ", focus distance " + CameraRig.request(CaptureRequest.LENS_FOCUS_DISTANCE));
        // With an area the camera focuses on it instead; sync waits until the camera's thread has
        // applied the request.
        rig.camera.handleAutoFocusEvent(new SbICamera.AutoFocusEvent(null, new Rect(100, 100, 200, 200)));
        rig.sync();
        System.out.println("focus on area: AF mode " + CameraRig.request(CaptureRequest.CONTROL_AF_MODE)
                + ", trigger " + CameraRig.request(CaptureRequest.CONTROL_AF_TRIGGER));
        rig.camera.setDisplayOrientation(Integer.parseInt(System.getProperty("orientation", "90")));
        rig.sync();
        // The view's size and transform are read only after the main looper has run what is queued
        // for it.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("view " + rig.view.getWidth() + "x" + rig.view.getHeight() + ", transform "
                + rig.view.getTransform(new Matrix()).toShortString());
        System.out.println("focus bit mask " + rig.camera.getSupportedFocusBitMask());
        rig.camera.close();
        // After close, sync waits for the camera's thread itself to end.
        rig.sync();
        System.out.println("running after close: " + rig.camera.isRunning() + "; listeners heard " + rig.heard);
    }
}

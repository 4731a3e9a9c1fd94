/*
 * Test harness around SbPostLollipopCamera. It puts a TextureView in a Robolectric activity,
 * registers cameras with the camera service, starts the camera, and feeds grey frames through the
 * session and frame reader shadows. It also records every buffer the preview callback gets and
 * every listener event. sync is the ordering tool: call it after anything sent to the camera's
 * thread and before reading results.
 */
package com.belritra.base.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.view.TextureView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A camera2 camera on Robolectric's camera service, previewing into an activity's TextureView,
 * with what its callback and listeners receive.
 */
final class CameraRig {

    /**
     * setup drives the activity to the resumed state so its view can be laid out.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
    final TextureView view = new TextureView(activity);
    final SbPostLollipopCamera camera = (SbPostLollipopCamera) SbICamera.create();
    /** Each buffer's length and mean grey level as it arrived. */
    final List<String> buffers = new CopyOnWriteArrayList<>();
    final List<String> heard = new CopyOnWriteArrayList<>();

    /** @param reuse whether the callback hands each buffer straight back */
    CameraRig(SbICamera.CameraFacing facing, boolean reuse) {
        activity.setContentView(view);
        view.setSurfaceTexture(new SurfaceTexture(0));
        // Runs the main looper so the view has its size and surface texture before the camera uses
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        camera.initialize(new SbDeviceProfile(facing), (data, width, height) -> {
            long sum = 0;
            for (byte b : data) {
                sum += b & 0xff;
            }
            // The mean uses integer division; a frame filled with 50 gives mean 50.
            buffers.add(data.length + " bytes, mean " + sum / data.length);
            // Without reuse the buffer is not returned, and the tests show that no further frame
            // arrives until resetCallbackBuffers is called.
            if (reuse) {
                camera.reuseCallbackBuffer(data);
            }
        });
        camera.addListener((code, message) -> heard.add(code + " " + message));
    }

    /** A camera's characteristics; null leaves a range or the focus distance out. */
    static CameraCharacteristics characteristics(int facing, Range<Long> exposure, Range<Integer> iso,
                                                 int[] afModes, Float minFocus) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(c).set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, exposure);
        shadowOf(c).set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, iso);
        shadowOf(c).set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, afModes);
        shadowOf(c).set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, minFocus);
        // Always set; with auto exposure on, the camera picks the lowest value, -2.
        shadowOf(c).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-2, 2));
        return c;
    }

    /** Sets the preview, starts the camera and waits until its session runs. */
    CameraRig start() throws Exception {
        // Cleared so the loop below waits for the new session rather than an earlier one.
        ShadowCaptureSession.handler = null;
        camera.setPreviewSurface(() -> view);
        camera.start(activity);
        // Polls up to 500 times at 10 ms each, about 5 s in all.
        for (int i = 0; i < 500 && ShadowCaptureSession.handler == null; i++) {
            Thread.sleep(10);
        }
        // twice: what the session's start sends to the camera's thread is handled too
        sync();
        sync();
        return this;
    }

    /** Waits until the camera's thread has handled everything sent to it so far. */
    void sync() throws InterruptedException {
        Handler handler = ReflectionHelpers.getField(camera, "mCameraHandler");
        CountDownLatch done = new CountDownLatch(1);
        // post returns false once the thread's looper has quit, which is how a closed camera shows
        // up here.
        if (handler.post(done::countDown)) {
            // Times out after 5 s without failing.
            done.await(5, TimeUnit.SECONDS);
        } else {
            // closed: the thread ends once it has handled what was sent before
            handler.getLooper().getThread().join(5000);
        }
    }

    /** A frame of one grey level, after the camera reported the requested exposure in use. */
    void frame(int grey) throws InterruptedException {
        // Taken before posting, so the completion reports the request in force when the frame was
        // made, not one set while handling this frame.
        CaptureRequest inUse = ShadowCaptureSession.request;
        ShadowCaptureSession.handler.post(() -> ShadowCaptureSession.callback.onCaptureCompleted(null, inUse, null));
        // 1280 by 720 is 921600 bytes, the size the callback then reports.
        byte[] luma = new byte[1280 * 720];
        Arrays.fill(luma, (byte) grey);
        ShadowFrameReader.push(luma);
        sync();
    }

    static <T> T request(CaptureRequest.Key<T> key) {
        // Returns the latest request the session shadow recorded.
        return ShadowCaptureSession.request.get(key);
    }
}

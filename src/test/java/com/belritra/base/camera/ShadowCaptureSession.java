/*
 * Shadows the hidden camera2 session class so a test in this package can read back the repeating
 * request that the code under test set, with its callback and handler. The three static fields are
 * shared by every session, so only the most recent setRepeatingRequest call is visible.
 */
package com.belritra.base.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

/** The capture session: abortCaptures does nothing, and the last repeating request is kept. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {

    static volatile CaptureRequest request;
    static volatile CameraCaptureSession.CaptureCallback callback;
    static volatile Handler handler;

    @Implementation
    protected void abortCaptures() {
    }

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                      Handler handler) throws android.hardware.camera2.CameraAccessException {
        // The fields are written before the call is passed on, so they hold the request even when
        // Robolectric's shadow throws.
        ShadowCaptureSession.request = request;
        ShadowCaptureSession.callback = callback;
        ShadowCaptureSession.handler = handler;
        return super.setRepeatingRequest(request, callback, handler);
    }
}

package com.belritra.base.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Range;
import android.view.Surface;
import android.view.TextureView;

import com.belritra.base.gl.EGLCore;
import com.belritra.recognition.Native;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Post Android 5 camera. Implements SbICamera to deal with the android
 * camera2 api.
 */
@TargetApi(21)
public final class SbPostLollipopCamera extends SbICamera {

    // the handler thread
    private HandlerThread mHandlerThread = null;

    // the camera callback stuff
    private CamHandler mCameraHandler = null;
    private CameraStateCallback mCameraStateCallback = null;
    private CameraDevice mDevice = null;
    private CaptureRequest.Builder mRequestBuilder;
    private CaptureRequestCallback mRequestCallback = new CaptureRequestCallback();
    private ImageReader mImageReader = null;
    private byte[] mBuffer;
    private byte[] mNextBuffer;
    private MatrixUpdate mMatrixUpdate = new MatrixUpdate();
    private CameraCharacteristics mDeviceProps;
    private CameraCaptureSession mSession;
    private boolean mUpdateExposure = false;
    SbAutoExposure mAutoExposure = null;
    private EGLCore mEGL;
    private long mLastUpdate = 0;
    private float mFactor = 0.4f;
    private float mSpeed = 1.0f;
    private boolean mStartup = false;
    private CameraManager mManager = null;
    private AvailabilityCallback mAvailabilityCallback = new AvailabilityCallback();
    private boolean mContinuousFocus = false;

    /**
     * Creates the camera and starts the thread for the callbacks.
     */
    SbPostLollipopCamera() {

        mCameraStateCallback = new CameraStateCallback();

        mHandlerThread = new HandlerThread("CameraHandler");
        mHandlerThread.start();

        mCameraHandler = new CamHandler(mHandlerThread.getLooper());

    }

    /**
     * Enables the continuous auto focus.
     */
    private void doContinuousFocus() {
        mContinuousFocus = true;
    }

    /**
     * Starts a focus on area request. After this has been done the focus will be
     * kept fixed.
     * 
     * @param focusArea the focus area, in the sensor's active array coordinates
     */
    private void doFocusOnArea(Rect focusArea) {
        mRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[] {
                new MeteringRectangle(focusArea, MeteringRectangle.METERING_WEIGHT_MAX)});
        // Clearing this stops updateLensPosition from overriding the AF mode on each frame, so the
        // focus stays where the area scan left it.
        mContinuousFocus = false;
        mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_AUTO);

        mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_START);

        updateCaptureRequest(true);
        // The trigger is reset after the request is built. Only that one request carries START,
        // and later rebuilds would otherwise restart the focus scan on every frame.
        mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
    }

    /**
     * Private version of the close without request of the session queue.
     */
    private void doCloseCamera() {
        Log.i("BelritraSDK", "close camera");
        if (mDevice != null) {
            if (mSession != null) {
                try {
                    // Pending captures are dropped before the device closes. A failure here is
                    // ignored because the device is closed anyway.
                    mSession.abortCaptures();
                } catch (CameraAccessException e) {
                }
                mSession = null;
            }
            mDevice.close();
            mDevice = null;
            if (mImageReader != null) {
                mImageReader.close();
                mImageReader = null;
            }
            // The preview is cleared, so a new SET_PREVIEW_SURFACE is required before a session
            // can be created again.
            mPreview = null;
        }
    }

    /**
     * Initializes the post lolipop camera.
     */
    @Override
    public void initialize(SbDeviceProfile camP, SbPreviewCallback callback) {
        super.initialize(camP, callback);
    }

    /**
     * Is the camera currently running?
     * 
     * @return true if the camera is running.
     */
    @Override
    public boolean isRunning() {
        // mSession is set only in onConfigured and cleared on close.
        return mSession != null;
    }

    /**
     * Update the capture request.
     * 
     * @param abort if true the running request will be aborted
     */
    private void updateCaptureRequest(boolean abort) {
        if (mSession != null && mDevice != null) {
            try {
                if (abort) {
                    mSession.abortCaptures();
                }
                mSession.setRepeatingRequest(mRequestBuilder.build(),
                        mRequestCallback, mCameraHandler);
            } catch (CameraAccessException e) {
                notifyListeners(2, "the camera failed to give access");
            }
        }
    }
    
    /**
     * Starts or resumes the camera.
     * 
     * @param c the android application context (or the main activity).
     * @throws Exception on problems openeing the camera.
     */
    @Override
    public void start(Context c) throws Exception {
        // All state changes are posted to the camera thread, so camera callbacks and these
        // operations never run concurrently.
        mCameraHandler.sendMessage(mCameraHandler
                .obtainMessage(CamHandler.START, c));
    }

    /**
     * Private impl of the start call.
     * 
     * @param c the application context
     */
    private void doStart(Context c, boolean first) {
        this.mUpdateExposure = false;

        mManager = (CameraManager) c.getSystemService(Context.CAMERA_SERVICE);
        try {
            String camId = findMatchingCamera(mManager);

            if (camId == null) {
                throw new RuntimeException("no camera available");
            }

            Log.i("BelritraSDK", "open camera");
            
            mAvailabilityCallback.context = c; 
            mAvailabilityCallback.camId = camId;
            mManager.openCamera(camId, mCameraStateCallback,
                    mCameraHandler);
            
            // Only the first attempt waits for the camera to become available after an error.
            // Retries pass false, so a second failure is reported to the listeners.
            mStartup = first;
            mDeviceProps = mManager.getCameraCharacteristics(camId);
        } catch (Exception e) {
            // No camera facing the preferred way, or no access to it: the listeners are told.
            notifyListeners(2, e.getMessage());
        }
    }

    /**
     * Stops/pauses the preview by closing the camera.
     *
     * @param resetPreviewSurface ignored, the camera is always closed.
     */
    @Override
    public void stop(boolean resetPreviewSurface) {
        mCameraHandler.sendEmptyMessage(CamHandler.CLOSE_CAMERA);
    }

    /**
     * Find a matching camera. If:
     * there is a front camera and the preferred facing is front select the front 
     * or
     * there is a back facing camera and the preferred facing is back select the
     * back
     * 
     * Otherwise return null
     * 
     * If there are multiple cameras back/front the first one found is selected.
     * 
     * @param man The camera manager
     * @return the camera id or null
     * @throws CameraAccessException on access error.
     */
    private String findMatchingCamera(CameraManager man)
            throws CameraAccessException {

        String result = null;

        String[] cameraIds = man.getCameraIdList();

        for (String s : cameraIds) {
            CameraCharacteristics cam = man.getCameraCharacteristics(s);

            int lensFacing = cam.get(CameraCharacteristics.LENS_FACING);

            // && binds tighter than ||. This reads as (back and prefer back) or (front and prefer
            // front).
            if (lensFacing == CameraCharacteristics.LENS_FACING_BACK
                    && mPreferredFacing == CameraFacing.BACK
                    || lensFacing == CameraCharacteristics.LENS_FACING_FRONT
                    && mPreferredFacing == CameraFacing.FRONT) {
                result = s;
                break;
            }
        }
        return result;
    }

    /**
     * Close the camera.
     */
    @Override
    public void close() {
        mCameraHandler.sendEmptyMessage(CamHandler.CLOSE_CAMERA);
        // The thread ends once the close and what was sent before it have been handled.
        mHandlerThread.quitSafely();
    }

    @Override
    public void setDisplayOrientation(Context c) {
        // do nothing
    }

    /**
     * Sets the display orientation. Rotates and/or flips the texture.
     * 
     * @param deg the angle in degrees.
     */
    public void setDisplayOrientation(int deg) {
        mCameraHandler.sendMessage(mCameraHandler.obtainMessage(
                CamHandler.SET_DISPLAY_ORIENTATION, deg, 0));
    }

    /**
     * Private impl of the rotate & flip of a texture.
     * 
     * @param deg the angle in degrees.
     */
    private void doSetDisplayOrientation(final int deg) {

        // we cannot dotransformations before
        // the layout
        // TODO check the transformation some more esp.
        // for 90 degrees. These seem reversed.
        if (mPreview != null && mPreviewHeight != 0 && mPreviewWidth != 0) {

            TextureView t = (TextureView) mPreview.getView();

            int viewWidth = t.getWidth();
            int viewHeight = t.getHeight();

            Matrix mx = new Matrix();

            RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
            // Width and height are swapped: the 1280x720 buffer is treated as 720 wide and 1280
            // tall.
            RectF bufferRect = new RectF(0, 0, mPreviewHeight, mPreviewWidth);

            float centerX = viewRect.centerX();
            float centerY = viewRect.centerY();

            bufferRect.offset(centerX - bufferRect.centerX(), centerY
                    - bufferRect.centerY());

            mx.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);

            // need to scale according to the rotation
            float scale;
            // Example: view 1080x1920 at 90 degrees gives max(1920/1280, 1080/720) = 1.5, so the
            // buffer fills the view and crops any overflow.
            if (deg == 90 || deg == 270) {
                scale = Math.max((float) viewHeight / mPreviewWidth,
                        (float) viewWidth / mPreviewHeight);
            } else {
                scale = Math.max((float) viewHeight / mPreviewHeight,
                        (float) viewWidth / mPreviewWidth);
            }
            mx.postScale(scale, scale, centerX, centerY);
            // At 90 degrees there is no rotation. At 0 degrees the texture is rotated by -90.
            mx.postRotate(deg - 90, centerX, centerY);

            mMatrixUpdate.matrix = mx;
            mMatrixUpdate.textureView = t;

            // The handler is null while the view is detached, and in that case the transform is
            // not applied. setTransform must run on the view's thread.
            if (t.getHandler() != null) {
                // Only the latest matrix is applied. mMatrixUpdate is shared, so a queued run
                // would read the newest fields anyway.
                t.getHandler().removeCallbacks(mMatrixUpdate);
                t.getHandler().post(mMatrixUpdate);
            }
        }
    }

    /**
     * Sets the camera to high resolution mode.
     * 
     * @param high if true the camera will start in high resolution mode.
     * @param c the application context
     */
    @Override
    public void setHighResolutionMode(boolean high, Context c) {
        // nothing to do, the preview is always 720p
    }

    /**
     * Converts the android focus mode to the corresponding bit of the
     * recognition enum.
     * 
     * @param androidFocus the android focus
     * 
     * @return the bit mask on focus mode
     */
    private static int getFocusBit(int androidFocus) {
        int result = 0;
        // Modes with no mapping here contribute no bit to the mask.
        switch (androidFocus) {
        case CaptureRequest.CONTROL_AF_MODE_OFF:
            result = Native.SC_CAMERA_FOCUS_MODE_FIXED_get();
            break;
        case CaptureRequest.CONTROL_AF_MODE_AUTO:
            result = Native.SC_CAMERA_FOCUS_MODE_MANUAL_get();
            break;
        case CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
        case CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
            result = Native.SC_CAMERA_FOCUS_MODE_AUTO_get();
            break;
        }
        return result;
    }

    /**
     * Get the supported focus modes as a bit mask.
     * 
     * @return the supported focus modes.
     */
    @Override
    public int getSupportedFocusBitMask() {
        int result = 0;
        int[] modes = mDeviceProps
                .get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        // Each supported AF mode adds its bit. Duplicate mappings, such as the two continuous
        // modes, collapse into one bit.
        for (int i : modes) {
            result |= getFocusBit(i);
        }
        return result;
    }

    /**
     * Has torch? will always return false for the camera2 api
     * 
     * @return true if the camera has a torch.
     */
    @Override
    public boolean hasTorch() {
        // TODO implement...
        return false;
    }

    /**
     * Get the torch state, not supported in the camera 2 api.
     * 
     * @return always null.
     */
    @Override
    public TorchState getTorchState() {
        return null;
    }

    /**
     * Set the torch state, does nothing in the camera 2 api
     * 
     * @param t the new torch state (valid values are off, on and auto)
     */
    @Override
    public void setTorchState(TorchState t) {
        // do nothing
    }

    /**
     * Has the current camera setting a macro mode?
     * 
     * @return true if there is a macro mode available.
     */
    @Override
    public boolean hasMacroMode() {
        return false;
    }

    /**
     * Sets the preview. Both for OpenGL and regular preview.
     * 
     * @param preview the new preview.
     * @return true if the feature was used.
     */
    @Override
    public boolean setPreviewSurface(SbIVideoPreview preview) {
        mCameraHandler.sendMessage(mCameraHandler.obtainMessage(
                CamHandler.SET_PREVIEW_SURFACE, preview));
        return true;
    }

    /**
     * Reuse the callback buffer.
     * 
     * @param buffer the buffer that can be reused.
     */
    @Override
    public void reuseCallbackBuffer(byte[] buffer) {
        mCameraHandler.sendMessage(mCameraHandler.obtainMessage(
                CamHandler.REUSE_CALLBACK_BUFFER, buffer));
    }

    /**
     * Reset the callback buffers, ie. set all buffers for use.
     */
    @Override
    public void resetCallbackBuffers() {
        // it does not matter here... all buffers are set all the time
        mCameraHandler.sendMessage(mCameraHandler.obtainMessage(
                CamHandler.REUSE_CALLBACK_BUFFER, mBuffer));
    }

    @Override
    public void autoFocusOnArea(String autoFocusTarget, Rect focusArea) {
        Log.i("BelritraSDK", "autoFocusOnArea");
        mCameraHandler.sendMessage(mCameraHandler.obtainMessage(
                CamHandler.AUTO_FOCUS_ON_AREA, focusArea));
    }

    /**
     * Starts a continuous auto focus cycle.
     * 
     * @param autoFocusTarget the auto focus target, if null no specific target
     */
    @Override
    public void continuousAutoFocus(String autoFocusTarget) {
        mCameraHandler.sendMessage(mCameraHandler
                .obtainMessage(CamHandler.CONTINUOUS_FOCUS));
    }

    /**
     * Set the relative zoom.
     * 
     * @param p the zoom percentage, between 0.0 and 1.0
     */
    @Override
    public void setRelativeZoom(float p) {
        // TODO implement
    }

    /**
     * Set the absolute zoom.
     * 
     * @param zp the zoom percentage, between 0 and ZoomMax
     */
    @Override
    public void setAbsoluteZoom(int zp) {
        // TODO implement
    }

    /**
     * Get the angle of the camera image relative to the device.
     * 
     * @return the camera to native device orientation in degrees
     */
    @Override
    public int getCameraToNativeDeviceOrientation() {
        // TODO implement
        return 0;
    }

    /**
     * Is the camera the front-facing camera?
     * 
     * @return true if the active camera is the front facing camera.
     */
    @Override
    public boolean isCameraFacingFront() {
        return false;
    }

    /**
     * Converts the error code to a string.
     * 
     * @param e the error code
     * @return the corresponding error text.
     */
    private String errorCodeToString(int e) {
        String result;
        switch (e) {
        case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
            result = "fatal camera error";
            break;
        case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
            result = "camera is disabled";
            break;
        case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
            result = "camera already in use";
            break;
        case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
            result = "camera service encountered a fatal error";
            break;
        case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
            result = "max number of used cameras reached";
            break;
        default:
            result = "unknown error";
            break;
        }
        return result;
    }

    /**
     * Tries to construct the capture session. This can fail if the device has
     * not opened or the preview s not available.
     */
    private void tryCreateCaptureSession() {
        // Called from both onOpened and SET_PREVIEW_SURFACE. Only the call that finds both the
        // device and the preview present creates a session.
        if (mPreview != null && mDevice != null) {
            mSession = null;
            List<Surface> surfaces = new ArrayList<Surface>();
            TextureView t = (TextureView) mPreview.getView();

            SurfaceTexture tex = t.getSurfaceTexture();
            // The preview size is fixed at 1280x720 whatever the device supports.
            // setHighResolutionMode relies on this.
            mPreviewWidth = 1280;
            mPreviewHeight = 720;
            mImageReader = ImageReader.newInstance(mPreviewWidth,
                    mPreviewHeight, ImageFormat.YUV_420_888, 2);

            mBuffer = new byte [mPreviewWidth * mPreviewHeight];
            // Start with the only buffer already marked free, so the first frame is delivered
            // without a prior reuseCallbackBuffer call.
            mNextBuffer = mBuffer; // if there is no buffer request in flight use the regular buffer

            // The texture's buffer size must match the camera output, or the preview is scaled by
            // the producer.
            tex.setDefaultBufferSize(mPreviewWidth, mPreviewHeight);
            Surface display = new Surface(tex);
            Surface yuvCapture = mImageReader.getSurface();
            // Both surfaces must be targets of the session and of the request. The session rejects
            // targets that were not configured.
            surfaces.add(yuvCapture);
            surfaces.add(display);
            mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {

                @Override
                public void onImageAvailable(ImageReader imageReader) {
                    onPreviewBufferAvailable(imageReader);
                }
            }, mCameraHandler);

            try {
                mRequestBuilder = mDevice
                        .createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                mRequestBuilder.addTarget(yuvCapture);
                mRequestBuilder.addTarget(display);
                mDevice.createCaptureSession(surfaces,
                        new CaptureSessionStateCallback(), mCameraHandler);
            } catch (CameraAccessException e) {
                Log.e("BelritraSDK", "camera failed to give access");
                notifyListeners(2, "camera failed to give access");
            }
            
            // This runs on the handler thread, and onConfigured is delivered on the same thread.
            // So the AE settings are in mRequestBuilder before startPreview builds the first
            // request.
            setupAutoExposureControl();
            // Code 0 is sent once the session has been requested, not when it is configured.
            notifyListeners(0, "");
        }
    }

    /**
     * Callback from the imager reader for a new buffer.
     * 
     * @param imageReader the reader
     */
    private void onPreviewBufferAvailable(ImageReader imageReader) {
        // acquireLatestImage discards any older queued image, so a slow consumer never sees stale
        // frames.
        Image im = imageReader.acquireLatestImage();
        if (im != null) {
            ByteBuffer buffer = im.getPlanes()[0].getBuffer();

            // Exposure is recomputed only after onCaptureCompleted has seen the previous values
            // in use. Clearing the flag after applying new values makes the next update wait for
            // those values to take effect.
            if (mUpdateExposure && mAutoExposure != null && mAutoExposure.updateExposureAndISO(mPreviewWidth,
                    mPreviewHeight, buffer)) {
                mRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME,
                        mAutoExposure.getExposureNanos());
                mRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY,
                        mAutoExposure.getISO());
                mUpdateExposure = false;
            }
            
            updateLensPosition();
            // The repeating request is rebuilt on every frame so that new exposure, ISO and lens
            // distance values take effect. Aborting drops captures still queued with the old
            // settings.
            updateCaptureRequest(true); // update the capture request when we
                                        // get a new buffer

            synchronized (this) {
                // A buffer is handed out at most once. mNextBuffer is cleared before delivery and
                // set again only by REUSE_CALLBACK_BUFFER. Frames that arrive while the consumer
                // still holds the buffer are dropped, but the image is still closed.
                if (mNextBuffer != null) {
                    byte[] buf = mNextBuffer;
                    mNextBuffer = null;
                    // Only the first width*height bytes of plane 0 are copied, which is the Y
                    // (luma) plane of YUV_420_888. For 1280x720 that is 921600 bytes.
                    buffer.get(buf, 0, buf.length);
                    mPreviewCallback.onBufferAvailable(buf, mPreviewWidth,
                            mPreviewHeight);
                }
            }
            // Closing the image returns its slot to the reader. With maxImages set to 2, the
            // reader stalls once both slots are held.
            im.close();
        }
    }

    /**
     * Sets up the auto exposure control.
     */
    private void setupAutoExposureControl() {
        Range<Long> exposureRange = mDeviceProps
                .get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);

        if (exposureRange != null) {
            // Exposure is capped at 100000000 ns (100 ms) to keep the frame rate usable.
            exposureRange = new Range<Long>(exposureRange.getLower(),
                                        Math.min(exposureRange.getUpper(), 100000000L));
        }

        Range<Integer> isoRange = mDeviceProps
                .get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        
        if (isoRange != null) {
            // ISO is capped at 800, or lower if the sensor's maximum is lower.
            isoRange = new Range<Integer>(isoRange.getLower(),
                                        Math.min(800, isoRange.getUpper()));
        }

        if (isoRange != null && exposureRange != null) {
            // Enable auto exposure control if ISO and exposure times are
            // available.
            // One GL context serves every session of this camera.
            if (mEGL == null) {
                mEGL = new EGLCore();
            }
            mAutoExposure = new SbAutoExposure(mEGL, exposureRange.getLower(),
                    exposureRange.getUpper(), isoRange.getLower(), isoRange.getUpper());
            // AE has to be off, otherwise the manual exposure time and sensitivity set below are
            // ignored.
            mRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                    CameraMetadata.CONTROL_AE_MODE_OFF);
            mRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME,
                    mAutoExposure.getExposureNanos());
            mRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY,
                    mAutoExposure.getISO());
        } else {
            // enable expo compensation
            mRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                    CameraMetadata.CONTROL_AE_MODE_ON);
            // Fallback when exposure or ISO ranges are missing: AE stays on with the lowest
            // compensation and a fixed 30 fps target.
            int min = mDeviceProps.get(
                    CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
                    .getLower();
            mRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                    min);
            mRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                    new Range<Integer>(30, 30));
        }
    }
    
    /**
     * Adjust the lens position.
     */
    private void updateLensPosition() {
        if (mContinuousFocus) {
            Float minFocus = mDeviceProps.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            // If the device reports no minimum focus distance, manual lens control is skipped and
            // continuous picture AF is used.
            if (minFocus == null) { 
                mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            } else {
                // Here we want to have a triangular wave function between
                // 0.4 and 0.7 of the minimum focus distance, driven by the
                // time elapsed since the last update.
                long now = System.currentTimeMillis();
                float time = 0;
                if (mLastUpdate > 0) {
                    time = (now - mLastUpdate) * 0.001f;
                }
                mLastUpdate = now;
                // mSpeed is in factor units per second, so a full sweep from 0.4 to 0.7 takes 0.3
                // s. For example, a 33 ms frame gap moves 0.4 to 0.433. The first call after a
                // reset adds nothing because mLastUpdate is still 0.
                mFactor = mFactor + mSpeed * time;
                
                // At either bound the factor is clamped and the direction reversed, which produces
                // the triangular wave.
                if (mFactor > 0.7f) {
                    mFactor = 0.7f;
                    mSpeed = -mSpeed;
                }
                if (mFactor < 0.4f) {
                    mFactor = 0.4f;
                    mSpeed = -mSpeed;
                }
                
                mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_OFF);
                // Focus distance is in diopters, and the minimum focus distance is the largest
                // diopter value. With minFocus 10 the lens sweeps between 4 and 7 diopters.
                mRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, minFocus * mFactor);
            }
        }
    }

    /**
     * Start a preview.
     */
    private void startPreview() {
        try {
            mSession.setRepeatingRequest(mRequestBuilder.build(),
                    mRequestCallback, mCameraHandler);
        } catch (CameraAccessException e) {
            Log.e("BelritraSDK", "camera failed to give access");
            notifyListeners(2, "camera failed to give access");
        }
        
        if (mPendingFocusEvent != null) {
            this.handleAutoFocusEvent(mPendingFocusEvent);
            mPendingFocusEvent = null;
        }
    }

    /**
     * Handles the callback from the camera for stuff like AE and AF
     */
    final class CaptureRequestCallback extends CameraCaptureSession.CaptureCallback {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);

            // allow the next exposure update only once the requested values are in use
            if (mAutoExposure != null) {
                // Completed results, which every device delivers, carry the request that produced
                // them. A match means the camera is now using the latest exposure values.
                long exposure = request
                        .get(CaptureRequest.SENSOR_EXPOSURE_TIME);
                int iso = request.get(CaptureRequest.SENSOR_SENSITIVITY);

                if (exposure == mAutoExposure.getExposureNanos()
                        && iso == mAutoExposure.getISO()) {
                    mUpdateExposure = true;
                }
            }
        }
    }

    /**
     * session creation callback. As soon as the configuration has been
     * finished we can start to run the preview.
     */
    final class CaptureSessionStateCallback extends
            CameraCaptureSession.StateCallback {

        @Override
        public void onConfigured(CameraCaptureSession session) {

            // The session is published only once it is configured, so updateCaptureRequest does
            // nothing before this point.
            mSession = session;

            startPreview();
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Log.e("BelritraSDK", "session configuration failed");
            notifyListeners(2, "session configuration failed");
        }

    }

    /**
     * Handles the callbacks for the camera state.
     */
    private final class CameraStateCallback extends CameraDevice.StateCallback {

        @Override
        public void onOpened(CameraDevice camera) {

            mDevice = camera;
            // Startup is over once the camera is open: later errors are reported.
            mStartup = false;
            tryCreateCaptureSession();
            // The availability callback is no longer needed once the device is open.
            mManager.unregisterAvailabilityCallback(mAvailabilityCallback);
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            notifyListeners(1, "");
            Log.i("BelritraSDK", "disconnected camera");
            doCloseCamera();
            // The device passed in is closed too: before onOpened it is not in mDevice.
            camera.close();
            mManager.unregisterAvailabilityCallback(mAvailabilityCallback);
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            doCloseCamera();
            // The device passed in is closed too: before onOpened it is not in mDevice.
            camera.close();
            if (mStartup) {
                // During startup the camera may still be held elsewhere. Instead of reporting the
                // error, the camera is reopened when it becomes available again.
                mManager.registerAvailabilityCallback(mAvailabilityCallback, mCameraHandler);
            } else {
                notifyListeners(2, errorCodeToString(error));
                Log.i("BelritraSDK", "error while accessing the camera: " + errorCodeToString(error));
            }
        }
    }

    /**
     * Handler for the camera thread.
     */
    private class CamHandler extends Handler {

        static final int SEND_BUFFER = 3;
        static final int AUTO_FOCUS_ON_AREA = 4;
        static final int CONTINUOUS_FOCUS = 5;
        static final int REUSE_CALLBACK_BUFFER = 2;
        static final int SET_PREVIEW_SURFACE = 0;
        static final int SET_DISPLAY_ORIENTATION = 7;
        static final int CLOSE_CAMERA = 1;
        static final int START = 6;

        /**
         * Creates the camera handler.
         * 
         * @param looper the looper instance.
         */
        CamHandler(Looper looper) {
            super(looper);
        }
        
        /**
         * Private impl of moving events from one thread to the other
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SET_PREVIEW_SURFACE:
                mPreview = (SbIVideoPreview) msg.obj;
                tryCreateCaptureSession();
                break;
            case CLOSE_CAMERA:
                doCloseCamera();
                break;
            case REUSE_CALLBACK_BUFFER:
                synchronized (SbPostLollipopCamera.this) {
                    mNextBuffer = (byte[]) msg.obj;
                }
                break;
            case SEND_BUFFER:
                mPreviewCallback.onBufferAvailable((byte[])msg.obj, mPreviewWidth, mPreviewHeight);
                break;
            case SET_DISPLAY_ORIENTATION:
                doSetDisplayOrientation(msg.arg1);
                break;
            case AUTO_FOCUS_ON_AREA:
                doFocusOnArea((Rect) msg.obj);
                break;
            // Continuous focus takes effect on the next frame, through updateLensPosition.
            case CONTINUOUS_FOCUS:
                doContinuousFocus();
                break;
            case START:
                doStart((Context) msg.obj, true);
                break;
            default: // do nothing
            }

        }
        
    }

    /**
     * Matrix update object
     */
    final class MatrixUpdate implements Runnable {
        public Matrix matrix;
        public TextureView textureView;

        @Override
        public void run() {
            textureView.setTransform(matrix);
        }
    }
    
    private class AvailabilityCallback extends CameraManager.AvailabilityCallback {
        
        public String camId;
        
        @Override 
        public void onCameraAvailable(String cameraId) {
            // Only the camera chosen in doStart triggers a reopen. Availability events for other
            // ids are ignored.
            if (camId.equals(cameraId)) {
                doStart(context, false);
            }
        }
        
        public Context context;
        
    }
}

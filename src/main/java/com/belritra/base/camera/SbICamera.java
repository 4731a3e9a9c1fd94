/*
 * Holds the state that all cameras share and routes events. initialize sets the facing and the
 * frame callback, listeners are told of events through notifyListeners, and focus requests enter
 * through handleAutoFocusEvent. That method either dispatches a request to the subclass's area or
 * continuous focus, or parks it until the camera runs. Subclasses supply the rest: start, stop,
 * torch, zoom, the preview surface and the callback buffers.
 */
package com.belritra.base.camera;

import android.content.Context;
import android.graphics.Rect;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the cameras: the preview, the preferred facing, the preview callback, the listeners and
 * the focus request that waits until the camera runs.
 */
public abstract class SbICamera {

    public enum CameraFacing {
        BACK, FRONT
    }

    public enum TorchState {
        OFF, ON, AUTO
    }

    /**
     * Told of the camera's events: 0 session requested, 1 disconnected, 2 error with its text.
     */
    public interface Listener {
        void onCameraEvent(int code, String message);
    }

    /**
     * A focus request: on the area when it has one, else continuous.
     */
    public static final class AutoFocusEvent {
        /**
         * Handed to the subclass as the autoFocusTarget argument.
         */
        final String mTarget;
        /**
         * A null area selects continuous focus.
         */
        final Rect mArea;

        public AutoFocusEvent(String target, Rect area) {
            mTarget = target;
            mArea = area;
        }
    }

    protected SbIVideoPreview mPreview;
    protected int mPreviewWidth;
    protected int mPreviewHeight;
    protected CameraFacing mPreferredFacing = CameraFacing.BACK;
    protected SbPreviewCallback mPreviewCallback;
    protected AutoFocusEvent mPendingFocusEvent;

    /**
     * Copy-on-write, so a listener added while events are going out is not called in that pass,
     * and notification never fails on concurrent changes.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();

    /**
     * Creates the camera2 camera.
     */
    public static SbICamera create() {
        return new SbPostLollipopCamera();
    }

    /**
     * Replaces any earlier facing and callback.
     */
    public void initialize(SbDeviceProfile camP, SbPreviewCallback callback) {
        mPreferredFacing = camP.getPreferredFacing();
        mPreviewCallback = callback;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    protected void notifyListeners(int code, String message) {
        for (Listener listener : mListeners) {
            listener.onCameraEvent(code, message);
        }
    }

    /**
     * Entry of a focus request. While the camera is not running the request is kept in
     * mPendingFocusEvent, which the camera hands back here once it runs.
     */
    public void handleAutoFocusEvent(AutoFocusEvent event) {
        if (!isRunning()) {
            // Only the latest request is kept; a second request before start replaces the first.
            mPendingFocusEvent = event;
        } else if (event.mArea != null) {
            autoFocusOnArea(event.mTarget, event.mArea);
        } else {
            continuousAutoFocus(event.mTarget);
        }
    }

    public abstract boolean isRunning();

    public abstract void start(Context c) throws Exception;

    public abstract void stop(boolean resetPreviewSurface);

    public abstract void close();

    public abstract void setDisplayOrientation(Context c);

    public abstract void setHighResolutionMode(boolean high, Context c);

    public abstract int getSupportedFocusBitMask();

    public abstract boolean hasTorch();

    public abstract TorchState getTorchState();

    public abstract void setTorchState(TorchState t);

    public abstract boolean hasMacroMode();

    public abstract boolean setPreviewSurface(SbIVideoPreview preview);

    public abstract void reuseCallbackBuffer(byte[] buffer);

    public abstract void resetCallbackBuffers();

    public abstract void autoFocusOnArea(String autoFocusTarget, Rect focusArea);

    public abstract void continuousAutoFocus(String autoFocusTarget);

    public abstract void setRelativeZoom(float p);

    public abstract void setAbsoluteZoom(int zp);

    public abstract int getCameraToNativeDeviceOrientation();

    public abstract boolean isCameraFacingFront();
}

/*
 * Immutable holder of the camera facing that SbICamera.initialize copies into the camera.
 */
package com.belritra.base.camera;

/**
 * The device's camera profile: which way the camera to open faces.
 */
public class SbDeviceProfile {

    private final SbICamera.CameraFacing mPreferredFacing;

    public SbDeviceProfile(SbICamera.CameraFacing preferredFacing) {
        mPreferredFacing = preferredFacing;
    }

    public SbICamera.CameraFacing getPreferredFacing() {
        return mPreferredFacing;
    }
}

/*
 * A camera calls this once for each frame it delivers, passing the frame's dimensions.
 */
package com.belritra.base.camera;

/**
 * Receives each preview frame's luma plane.
 */
public interface SbPreviewCallback {
    void onBufferAvailable(byte[] data, int width, int height);
}

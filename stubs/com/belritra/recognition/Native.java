// Stand-in for the barcode SDK's native recognition engine, which can't be had here (see README).
package com.belritra.recognition;

/**
 * Stand-in for the Java face of the barcode SDK's native recognition engine, which can't be had
 * here: only the focus-mode bits that the camera reports, each a distinct bit.
 */
public class Native {

    public static int SC_CAMERA_FOCUS_MODE_FIXED_get() {
        return 1;
    }

    public static int SC_CAMERA_FOCUS_MODE_MANUAL_get() {
        return 2;
    }

    public static int SC_CAMERA_FOCUS_MODE_AUTO_get() {
        return 4;
    }
}

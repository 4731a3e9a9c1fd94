/*
 * Holds a manual exposure time and ISO and adjusts them after each frame. updateExposureAndISO
 * samples the luma plane, and when the mean is off target it scales the exposure first, then lets
 * the ISO absorb whatever the exposure clamp left over. The getters return the current pair.
 */
package com.belritra.base.camera;

import com.belritra.base.gl.EGLCore;

import java.nio.ByteBuffer;

/**
 * Auto exposure from the frames' brightness: exposure time, then ISO, are scaled so that the
 * mean luma moves to mid grey, within the camera's ranges. It starts in the middle of both.
 */
public class SbAutoExposure {

    static final int TARGET_LUMA = 128;
    // No change while the mean is this close to the target.
    static final int TOLERANCE = 16;
    /**
     * Every fourth pixel of every fourth row is read, so one pixel in sixteen is sampled.
     */
    private static final int SAMPLE_STEP = 4;

    private final long mMinExposure;
    private final long mMaxExposure;
    private final int mMinIso;
    private final int mMaxIso;
    private long mExposure;
    private int mIso;

    /**
     * @param egl the GL context that the frames could be measured on; they are measured on the
     *            CPU here.
     */
    public SbAutoExposure(EGLCore egl, long minExposureNs, long maxExposureNs, int minIso,
                          int maxIso) {
        mMinExposure = minExposureNs;
        mMaxExposure = maxExposureNs;
        mMinIso = minIso;
        mMaxIso = maxIso;
        mExposure = (minExposureNs + maxExposureNs) / 2;
        mIso = (minIso + maxIso) / 2;
    }

    /**
     * Measures the luma plane, read without moving its position.
     *
     * @return true if the exposure or the ISO changed.
     */
    public boolean updateExposureAndISO(int width, int height, ByteBuffer luma) {
        long sum = 0;
        int count = 0;
        for (int y = 0; y < height; y += SAMPLE_STEP) {
            for (int x = 0; x < width; x += SAMPLE_STEP) {
                // The index y * width + x assumes rows are packed with a stride equal to width; &
                // 0xff reads each byte as 0 to 255.
                sum += luma.get(y * width + x) & 0xff;
                count++;
            }
        }
        // The floor of 1 keeps the gain finite on an all-black frame.
        double mean = Math.max(1.0, (double) sum / count);
        if (Math.abs(mean - TARGET_LUMA) <= TOLERANCE) {
            return false;
        }
        double gain = TARGET_LUMA / mean;
        // Example from 50.5 ms and ISO 450 with a 100 ms cap and an ISO cap of 800: a mean of 32
        // gives gain 4, so the exposure clamps to 100 ms, and the ISO becomes 450 * 4 * 50.5 /
        // 100, about 909, which clamps to 800.
        long exposure = Math.max(mMinExposure, Math.min(mMaxExposure, Math.round(mExposure * gain)));
        // What the exposure could not take up goes to the ISO.
        long iso = Math.round(mIso * gain * mExposure / exposure);
        iso = Math.max(mMinIso, Math.min(mMaxIso, iso));
        boolean changed = exposure != mExposure || iso != mIso;
        mExposure = exposure;
        mIso = (int) iso;
        return changed;
    }

    public long getExposureNanos() {
        return mExposure;
    }

    public int getISO() {
        return mIso;
    }
}

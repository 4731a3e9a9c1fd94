/*
 * Feeds chosen greyscale frames through a Robolectric ImageReader. push queues a Y plane and posts
 * a buffer to the surface that the most recent reader handed out. When that reader sets up the
 * resulting image, the next queued plane is attached to the image's shadow, and the image's planes
 * are built from it when they are created. Frames are matched to images strictly in queue order.
 */
package com.belritra.base.camera;

import android.graphics.Canvas;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** An ImageReader whose images carry the Y planes pushed to it. */
@Implements(ImageReader.class)
public class ShadowFrameReader extends ShadowImageReader {

    private static final Queue<byte[]> FRAMES = new ConcurrentLinkedQueue<>();
    /**
     * Set by nativeGetSurface, so push needs a reader to have asked for its surface first; with
     * several readers, only the last one receives frames.
     */
    private static volatile Surface surface;

    /** Queues a frame's Y plane and posts a buffer to the last reader's surface. */
    static void push(byte[] luma) {
        FRAMES.add(luma);
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
    }

    @Implementation(minSdk = 34, methodName = "nativeImageSetup")
    @Override
    protected int nativeImageSetupFromU(Image image) {
        int result = super.nativeImageSetupFromU(image);
        // Only a successful setup takes a frame, so a failed acquire leaves the plane queued for
        // the next image; an image set up with nothing queued gets a null plane.
        if (result == 0) {
            ((Planes) Shadow.extract(image)).luma = FRAMES.poll();
        }
        return result;
    }

    @Implementation
    @Override
    protected Surface nativeGetSurface() {
        surface = super.nativeGetSurface();
        return surface;
    }

    /** The image's planes: the pushed Y plane, then empty chroma planes. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Planes extends ShadowSurfaceImage {
        @RealObject
        Object image;
        byte[] luma;

        @Implementation(minSdk = 31)
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Constructor<?> plane = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            plane.setAccessible(true);
            Object planes = Array.newInstance(planeClass, numPlanes);
            int width = ((Image) image).getWidth();
            for (int i = 0; i < numPlanes; i++) {
                // Plane 0 gets the whole Y plane with row stride width. The others are zero-filled
                // at a quarter of its size with row stride width / 2, all with pixel stride 1. For
                // 640x480 that is 307200 bytes, then 76800 bytes each with stride 320.
                ByteBuffer buffer = ByteBuffer.allocateDirect(i == 0 ? luma.length : luma.length / 4);
                buffer.put(i == 0 ? luma : new byte[luma.length / 4]).rewind();
                Array.set(planes, i, plane.newInstance(image, i == 0 ? width : width / 2, 1, buffer));
            }
            return planes;
        }
    }
}

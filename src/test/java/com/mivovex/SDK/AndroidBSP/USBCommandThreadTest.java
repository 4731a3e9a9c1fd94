/*
 * Runs USBCommandThread against a reader with product id 1 and checks the message it posts. what
 * is the request, and arg1 is 1 when the transfer worked. For image requests, arg2 is 1 only when
 * the whole image arrived, with obj holding the bytes. Each run waits for the thread to end, then
 * drains the main looper so the posted message has been handled.
 */
package com.mivovex.SDK.AndroidBSP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivovex.reader.FingerprintReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class USBCommandThreadTest {

    private final UsbDevice device = FingerprintReader.newDevice(1);
    /**
     * Not final, since one test swaps in a reader that shortens transfers.
     */
    private FingerprintReader reader = new FingerprintReader(device);
    private Message message;

    private Message run(int productId, int request, byte[] buffer) throws InterruptedException {
        // Set before each run because the field is static and carries over between tests.
        NBioBSPJNI.CURRENT_PRODUCT_ID = productId;
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied, because the looper recycles the original once handleMessage returns.
                message = Message.obtain(msg);
            }
        };
        // 0xC0 is vendor type with direction in, the same request type that Capture uses.
        USBCommandThread thread = new USBCommandThread(reader, handler,
                new ControlCommandVo(0xC0, request, 0, 0, buffer, buffer.length),
                device.getInterface(0).getEndpoint(0));
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    @Test
    public void imageRequestReadsTheWholeImage() throws Exception {
        for (int size : new int[] {307200, 400384}) {
            byte[] image = new byte[size];
            Arrays.fill(image, (byte) 7);
            // A distinct last byte makes a read that stops even one byte short fail the
            // comparison.
            image[size - 1] = 9;
            reader.placeFinger(image);
            Message msg = run(size == 307200 ? 1 : 1538, 241, new byte[1]);
            assertEquals(241, msg.what);
            assertEquals(1, msg.arg1);
            assertEquals(1, msg.arg2);
            assertArrayEquals(image, (byte[]) msg.obj);
        }
    }

    @Test
    public void shortTransfersAreJoinedIntoTheWholeImage() throws Exception {
        // the reader answers each transfer with at most 300 bytes
        reader = new FingerprintReader(device) {
            @Override
            public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
                return super.bulkTransfer(endpoint, buffer, Math.min(length, 300), timeout);
            }
        };
        // Reruns both sizes through the shortened reader. 307200 bytes take 1024 transfers, and
        // 400384 take 1334 full ones plus a last one of 184.
        imageRequestReadsTheWholeImage();
    }

    @Test
    public void shortReadPostsThePartImage() throws Exception {
        byte[] image = new byte[15360 * 3];
        Arrays.fill(image, (byte) 7);
        reader.placeFinger(image);
        Message msg = run(1, 241, new byte[1]);
        assertEquals(1, msg.arg1);
        assertEquals(0, msg.arg2);
        byte[] read = (byte[]) msg.obj;
        assertEquals(7, read[image.length - 1]);
        // Only 46080 bytes arrive, under the 307200 read for product 1 above. The posted buffer is
        // longer than that, and its rest stays zero.
        assertEquals(0, read[image.length]);
    }

    @Test
    public void otherRequestsPostTheCommandBuffer() throws Exception {
        byte[] buffer = {1, 2};
        Message msg = run(1, 144, buffer);
        assertEquals(144, msg.what);
        assertEquals(1, msg.arg1);
        // The very buffer of the command comes back, not a copy.
        assertSame(buffer, msg.obj);
    }

    @Test
    public void failingConnectionPostsArg1Zero() throws Exception {
        // Closing the connection first makes the transfer fail.
        reader.close();
        Message msg = run(1, 241, new byte[1]);
        assertEquals(241, msg.what);
        assertEquals(0, msg.arg1);
    }
}

// Stand-in for the USB fingerprint reader device, which can't be had here (see README).
package com.mivovex.reader;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

/**
 * Stand-in for the USB fingerprint reader itself, a device that can't be had here: the connection
 * that UsbManager.openDevice hands out for it. It answers control transfers and serves over bulk
 * IN the finger image placed on it, in whatever chunks are read, from its start again after each
 * image request (241). With no finger placed, past the image's end, or once closed, a transfer
 * fails with -1.
 */
public class FingerprintReader extends UsbDeviceConnection {

    public static final int VENDOR_ID = 0x1234;
    private static final int REQUEST_IMAGE = 241;

    private volatile byte[] finger;
    private volatile boolean closed;
    private int offset;

    public FingerprintReader(UsbDevice device) {
        super(device);
    }

    /** A reader with one interface whose endpoint 0x81 is bulk IN. */
    public static UsbDevice newDevice(int productId) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "fingerprint", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {in});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 100);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, productId, 0, 0, 0, "Mivovex",
                "Fingerprint reader", "1.0", new UsbConfiguration[] {configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** Places a finger: 8-bit grey pixels, null to lift it. */
    public synchronized void placeFinger(byte[] image) {
        finger = image;
        offset = 0;
    }

    /**
     * Unlike Android's connection, this ignores the buffer and timeout: nothing is written into an
     * IN buffer, yet the full length is reported as done.
     */
    @Override
    public synchronized int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        if (closed) {
            return -1;
        }
        if (request == REQUEST_IMAGE) {
            offset = 0;
        }
        return length;
    }

    @Override
    public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, length, timeout);
    }

    @Override
    public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Override
    public synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int bufferOffset, int length, int timeout) {
        byte[] image = finger;
        // The endpoint and timeout are ignored, and when fewer than length bytes remain this fails
        // with -1 rather than returning the shorter count that Android's bulk read can give.
        if (closed || image == null || offset + length > image.length) {
            return -1;
        }
        System.arraycopy(image, offset, buffer, bufferOffset, length);
        offset += length;
        return length;
    }

    @Override
    public boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return !closed;
    }

    @Override
    public boolean releaseInterface(UsbInterface usbInterface) {
        return !closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}

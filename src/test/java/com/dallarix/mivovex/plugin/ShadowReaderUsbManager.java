/*
 * Makes every openDevice on UsbManager return the connection held in reader, whatever device is
 * asked for, while the rest comes from Robolectric's UsbManager shadow; with reader null, opening
 * yields null.
 */
package com.dallarix.mivovex.plugin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/** UsbManager that hands out the reader stand-in's connection. */
@Implements(UsbManager.class)
public class ShadowReaderUsbManager extends ShadowUsbManager {

    static UsbDeviceConnection reader;

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        return reader;
    }
}

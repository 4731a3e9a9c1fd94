/*
 * Exercises the MivovexBiometric plugin through CordovaRig, with a reader whose finger image is
 * built in memory. Capture opens the reader on first use and answers later, then answers at once
 * while the reader is open. The tests also cover the quality threshold that setOptions sets, the
 * SDK codes for a missing reader, no finger and a cancelled capture, and the answers when USB host
 * support is not declared.
 */
package com.dallarix.mivovex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivovex.SDK.AndroidBSP.NBioBSPJNI;
import com.mivovex.reader.FingerprintReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderUsbManager.class)
public class MivovexBiometricTest {

    /**
     * Only the identify quality is filled in by String.format, to choose which quality gets
     * through.
     */
    private static final String OPTIONS = "[{\"bioVerifyImageQuality\":60,\"bioIdentifyImageQuality\":%d,"
            + "\"bioEnrollImageQuality\":60,\"bioSamplesPerFinger\":1,\"bioIdentifySecurityLevel\":5,"
            + "\"bioIdentifyTimeout\":5000}]";

    private CordovaRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new CordovaRig();
    }

    /** 640x480 ridges of the given contrast: quality is contrast * 100 / 64. */
    private static byte[] finger(int contrast) {
        byte[] image = new byte[640 * 480];
        for (int i = 0; i < image.length; i++) {
            // Values alternate between 128 + contrast and 128 - contrast every four pixels, in
            // equal numbers, so the standard deviation is exactly contrast. Contrast 32 gives 32 *
            // 100 / 64 = 50, and 100 gives 156, capped at 100. Contrast must stay under 128 for
            // the values to fit a byte.
            image[i] = (byte) (128 + ((i / 4) % 2 == 0 ? contrast : -contrast));
        }
        return image;
    }

    private static void assertResult(String status, int code, List<CordovaRig.Result> results) {
        assertEquals(1, results.size());
        assertEquals(status, results.get(0).status());
        assertEquals(code, results.get(0).code());
    }

    @Test
    public void captureOpensTheReaderThenCapturesAtOnceOnceOpen() throws Exception {
        rig.attachReader(1).placeFinger(finger(100));
        // The reader is not open yet, so nothing comes back at once; the result follows when later
        // runs the looper.
        assertTrue(rig.exec("capture", "[{\"deviceTimeout\":3}]").isEmpty());
        List<CordovaRig.Result> first = rig.later();
        assertResult("OK", 0, first);
        // 44 characters is the Base64 length of 32 bytes.
        assertEquals(44, first.get(0).message().length());
        // With the reader now open, the result comes back at once, and the upper-case action is
        // expected to give the same one for the same finger.
        assertEquals(first, rig.exec("CAPTURE", "[{\"deviceTimeout\":3}]"));
    }

    @Test
    public void setOptionsSetsTheCaptureThreshold() throws Exception {
        rig.attachReader(1).placeFinger(finger(32));
        // quality 50 is under the default threshold of 80: no image is accepted before the timeout
        rig.exec("capture", "[{\"deviceTimeout\":1}]");
        assertResult("ERROR", NBioBSPJNI.ERROR_CAPTURE_TIMEOUT, rig.later());
        // Once the identify threshold is lowered to 50, the same finger is accepted and answered
        // at once, as the reader is already open.
        assertResult("OK", 0, rig.exec("setOptions", String.format(OPTIONS, 50)));
        assertResult("OK", 0, rig.exec("capture", "[{\"deviceTimeout\":1}]"));
        // Options missing the other fields are rejected with -2.
        assertResult("ERROR", -2, rig.exec("setOptions", "[{\"bioVerifyImageQuality\":60}]"));
    }

    @Test
    public void captureWithoutReaderOrFingerAnswersTheSdkError() throws Exception {
        rig.exec("capture", "[{\"deviceTimeout\":1}]");
        assertResult("ERROR", NBioBSPJNI.ERROR_DEVICE_NOT_FOUND, rig.later());
        rig.attachReader(1);
        rig.exec("capture", "[{\"deviceTimeout\":1}]");
        assertResult("ERROR", NBioBSPJNI.ERROR_CAPTURE_TIMEOUT, rig.later());
    }

    @Test
    public void stopCancelsTheCaptureInProgress() throws Exception {
        rig.attachReader(1);
        rig.exec("capture", "[{\"deviceTimeout\":30}]");
        AtomicBoolean done = new AtomicBoolean();
        // the activity stops, again until the capture that later() starts has ended
        Thread stopper = new Thread(() -> {
            while (!done.get()) {
                sleep(200);
                rig.webView.handleStop();
            }
        });
        long start = System.nanoTime();
        stopper.start();
        assertResult("ERROR", NBioBSPJNI.ERROR_CAPTURE_CANCELED, rig.later());
        done.set(true);
        // Ten seconds in nanoseconds: the capture must end through the stop, well before its own
        // timeout.
        assertTrue(System.nanoTime() - start < 10_000_000_000L);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void otgCheckAndDeviceActionsAnswerNotSupported() throws Exception {
        // this machine has no /system/etc/permissions/android.hardware.usb.host.xml
        assertResult("ERROR", -1, rig.exec("checkOTGSupport", "[]"));
        // The device actions are expected to answer the same as the check.
        assertResult("ERROR", -1, rig.exec("openDevice", "[]"));
        assertResult("ERROR", -1, rig.exec("closeDevice", "[]"));
    }
}

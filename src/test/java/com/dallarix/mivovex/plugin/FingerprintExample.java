/*
 * Runs chosen plugin actions against a reader with product id 1 and prints every result: those
 * returned at once and those that arrive after the main looper runs.
 */
package com.dallarix.mivovex.plugin;

import com.mivovex.reader.FingerprintReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Start: the plugin in Cordova, called as a page calls it. -Dfinger=FILE places a finger image
 * (640x480 8-bit grey pixels) on the reader; -Dactions='ACTION JSON ...' are run in order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderUsbManager.class)
public class FingerprintExample {

    @Test
    public void run() throws Exception {
        CordovaRig rig = new CordovaRig();
        FingerprintReader reader = rig.attachReader(1);
        String finger = System.getProperty("finger", "");
        if (!finger.isEmpty()) {
            reader.placeFinger(Files.readAllBytes(Paths.get(finger)));
        }
        // Words pair up as action and arguments, so a JSON argument may not contain whitespace,
        // and an unpaired last word is ignored.
        String[] words = System.getProperty("actions", "checkOTGSupport []").trim().split("\\s+");
        for (int i = 0; i + 1 < words.length; i += 2) {
            for (CordovaRig.Result result : rig.exec(words[i], words[i + 1])) {
                System.out.println(words[i] + ": " + result);
            }
            // Collected after each action, so its asynchronous results print before the next
            // action starts.
            for (CordovaRig.Result result : rig.later()) {
                System.out.println(words[i] + " (later): " + result);
            }
        }
    }
}

/*
 * Checks FeatureParser against small permission files written to a temporary folder. It covers the
 * result code for a missing, valid, malformed or unrelated file, and the patched copy offered when
 * the USB host feature is absent. getResult is expected to repeat what check returned.
 */
package com.dallarix.mivovex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class FeatureParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call writes to a new file, which the rule deletes after the test.
     */
    private FeatureParser parser(String xml) throws Exception {
        File file = folder.newFile();
        Files.writeString(file.toPath(), xml);
        return new FeatureParser(file.getPath());
    }

    @Test
    public void checkGivesTheFilesCode() throws Exception {
        assertEquals(FeatureParser.NOT_FOUND, new FeatureParser(folder.getRoot() + "/none.xml").check());
        FeatureParser declared = parser("<permissions><feature name=\"android.hardware.usb.host\"/></permissions>");
        assertEquals(FeatureParser.OK, declared.check());
        assertEquals(FeatureParser.OK, declared.getResult());
        assertNull(declared.getFixedXML());
        // An unclosed root is a parse error rather than a missing feature.
        assertEquals(FeatureParser.PARSE_ERROR, parser("<permissions>").check());
        // only direct children of a permissions root count
        FeatureParser nested = parser("<config><feature name=\"android.hardware.usb.host\"/></config>");
        assertEquals(FeatureParser.NOT_ENABLED, nested.check());
        // A file whose root is not permissions gets no patched copy.
        assertNull(nested.getFixedXML());
    }

    @Test
    public void missingFeatureGivesAPatchedCopy() throws Exception {
        FeatureParser parser = parser("<permissions><feature name=\"android.hardware.camera\"/></permissions>");
        assertEquals(FeatureParser.NOT_ENABLED, parser.check());
        String fixed = parser.getFixedXML();
        // The copy keeps the features already declared and adds the USB host one.
        assertTrue(fixed, fixed.contains("<feature name=\"android.hardware.camera\"/>"));
        assertTrue(fixed, fixed.contains("<feature name=\"android.hardware.usb.host\"/>"));
    }
}

/*
 * Builds .pkpass archives in a temporary folder with zip and sha1, hands them to
 * PkPassParser.parse, and checks the PkPass it returns or the PkPassException it throws. A valid
 * archive carries pass.json, a Portuguese strings file and a manifest of SHA-1 hashes. It must
 * come back with the manifest valid, localized labels, and the colour and alignment parsed. Broken
 * archives must fail with a message naming what is wrong.
 */
package org.telegram.utils.file.pkpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PkPassParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String PASS = "{\"formatVersion\":1,\"organizationName\":\"Air\",\"description\":\"Ticket\","
            + "\"foregroundColor\":\"rgb(255, 0, 0)\",\"boardingPass\":{\"transitType\":\"PKTransitTypeAir\","
            + "\"primaryFields\":[{\"key\":\"from\",\"label\":\"from_label\",\"value\":\"LIS\",\"textAlignment\":\"PKTextAlignmentRight\"}]},"
            + "\"barcodes\":[{\"format\":\"PKBarcodeFormatQR\",\"message\":\"SEAT 12A\",\"altText\":\"12A\"}]}";

    /**
     * Entries alternate name and content, so the array length must be even; each content is
     * written as UTF-8 into a file of the given name in the test's temporary folder.
     */
    private File zip(String name, String... entries) throws Exception {
        File file = folder.newFile(name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    /**
     * Lower-case hex of the SHA-1 digest, two digits per byte and 40 characters in all, the form
     * this test's manifest uses for each entry.
     */
    private static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void passReadsToLocalizedFields() throws Exception {
        String strings = "\"from_label\" = \"Partida\";";
        File file = zip("a.pkpass", "pass.json", PASS, "pt.lproj/pass.strings", strings,
                "manifest.json", "{\"pass.json\":\"" + sha1(PASS) + "\",\"pt.lproj/pass.strings\":\"" + sha1(strings) + "\"}");
        // The pt language selects pt.lproj/pass.strings, whose line maps from_label to Partida.
        PkPass pass = PkPassParser.parse(file, "pt", 2f);
        // The manifest lists the exact hashes of both entries, so it validates.
        assertTrue(pass.manifestValid);
        assertEquals(1, pass.style);
        assertEquals("Air", pass.organizationName);
        // rgb(255, 0, 0) comes back as an opaque ARGB int: alpha FF, red FF, green and blue 00.
        assertEquals(0xFFFF0000, pass.foregroundColor);
        assertEquals(1, pass.primaryFields.length);
        assertEquals("Partida", pass.primaryFields[0].label);
        assertEquals("LIS", pass.primaryFields[0].value);
        // PKTextAlignmentRight is expected as alignment value 3.
        assertEquals(3, pass.primaryFields[0].align);
        // The barcode's ALPHA_8 bitmap is filled from a byte buffer, which Robolectric's default
        // graphics can't do, so the barcode itself is not checked here.
    }

    @Test
    public void brokenArchivesGiveTheirError() throws Exception {
        // Each case is a name, which is also the expected message, followed by the single entry
        // its archive holds.
        String[][] cases = {
                {"no pass.json", "manifest.json", "{}"},
                {"no pass style", "pass.json", "{\"formatVersion\":1}"},
        };
        for (String[] c : cases) {
            try {
                // Spaces become underscores in the archive's file name; the language is null here.
                PkPassParser.parse(zip(c[0].replace(' ', '_'), c[1], c[2]), null, 1f);
                fail(c[0]);
            } catch (PkPassParser.PkPassException e) {
                assertEquals(c[0], e.getMessage());
            }
        }
        File notZip = folder.newFile("junk.pkpass");
        try (FileOutputStream out = new FileOutputStream(notZip)) {
            out.write(new byte[]{1, 2, 3});
        }
        try {
            PkPassParser.parse(notZip, null, 1f);
            fail();
        } catch (PkPassParser.PkPassException e) {
            // Three bytes are not a zip, and the parser may report either a missing pass.json or a
            // bad archive, so either prefix passes; the message is also the failure text.
            assertTrue(e.getMessage(), e.getMessage().startsWith("no pass.json") || e.getMessage().startsWith("bad archive"));
        }
    }
}

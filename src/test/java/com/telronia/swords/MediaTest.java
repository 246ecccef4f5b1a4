/*
 * Checks that launching extracts media.zip from the assets into the files folder and writes the
 * zip's MD5 to media_checksum. A later launch with a matching checksum leaves the folder alone,
 * and a differing one extracts it again.
 */
package com.telronia.swords;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.zip.ZipFile;

public class MediaTest extends GameTest {
    private static final String ZIP = "src/main/assets/media.zip";
    private static final String PNG = "media/placeholder.png";

    @Test
    public void startExtractsTheMediaOnlyWhenTheChecksumDiffers() throws Exception {
        // "%032x" pads to 32 hex digits, so a digest whose first bytes are zero keeps its leading
        // zeros.
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(Paths.get(ZIP)));
        String md5 = String.format("%032x", new BigInteger(1, digest));
        byte[] png;
        try (ZipFile zip = new ZipFile(ZIP)) {
            png = zip.getInputStream(zip.getEntry(PNG)).readAllBytes();
            // No entry for media/ comes first: extraction makes the folder itself.
            assertNull(zip.getEntry("media/"));
        }

        launch();
        assertArrayEquals(png, readFile(PNG));
        assertEquals(md5, new String(readFile("media_checksum")));

        // A file the archive lacks; it survives the next launch only if no extraction happens.
        writeFile("media/added.txt", "mine".getBytes());
        launch();
        assertTrue(file("media/added.txt").exists());

        // A mismatched checksum forces extraction, which is expected to clear the folder first, so
        // added.txt is gone.
        writeFile("media_checksum", "stale".getBytes());
        launch();
        assertFalse(file("media/added.txt").exists());
        assertArrayEquals(png, readFile(PNG));
        assertEquals(md5, new String(readFile("media_checksum")));
    }
}

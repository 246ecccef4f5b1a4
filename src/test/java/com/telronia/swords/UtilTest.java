/*
 * Checks util's MD5 checksum for bytes and streams, and its file helpers on a bare Activity's
 * files folder.
 */
package com.telronia.swords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.alderex.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void checksumKeepsLeadingZerosFromBytesAndStreams() {
        byte[] data = "jk8ssl".getBytes();
        // The expected digest starts with eight zeros, and both overloads must keep them as a
        // 32-digit string.
        assertEquals("0000000018e6137ac2caab16074784a6", util.CalculateChecksum(data));
        assertEquals("0000000018e6137ac2caab16074784a6", util.CalculateChecksum(new ByteArrayInputStream(data)));
    }

    @Test
    public void fileLoadsAndSaves() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).get();
        File dir = act.getFilesDir();
        // A missing file loads as null rather than throwing.
        assertNull(util.LoadFileContents(act, "missing"));
        assertNull(util.LoadFileContentsString(act, "missing"));
        Files.write(new File(dir, "empty").toPath(), new byte[0]);
        // An empty file also loads as null, the same as a missing one.
        assertNull(util.LoadFileContents(act, "empty"));

        Files.write(new File(dir, "lines").toPath(), "first\nsecond\n".getBytes());
        // The string loader gives only the first line, without its newline.
        assertEquals("first", util.LoadFileContentsString(act, "lines"));
        // Saving null leaves the file as it was.
        util.SaveFileContentsString(act, "lines", null);
        assertEquals("first", util.LoadFileContentsString(act, "lines"));
    }
}

/*
 * Builds zip files and runs ZipExtractor on them, polling until it finishes. The tests check that
 * entries land under the target folder and that an entry whose path leaves the target is not
 * written. They also check that a missing file or a non-zip file ends with the error flag set.
 */
package com.mellelia.unizip;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipExtractorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ZipExtractor extract(File zip) throws InterruptedException {
        ZipExtractor extractor = new ZipExtractor(zip.getPath(), tmp.getRoot() + "/out");
        extractor.ExtractAsync();
        // Extraction runs in the background; this polls every 10 ms, at most 1000 times (about 10
        // s).
        for (int i = 0; i < 1000 && !extractor.getIsFinish(); i++) {
            Thread.sleep(10);
        }
        assertTrue(extractor.getIsFinish());
        return extractor;
    }

    @Test
    public void extractsEntriesInsideTarget() throws Exception {
        File zip = tmp.newFile("a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The second entry points to a sibling whose name starts with the target's.
            for (String name : new String[]{"dir/in.txt", "../out2/evil.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                // Each body is its name repeated 5000 times; "dir/in.txt" gives 50,000 bytes.
                out.write(name.repeat(5000).getBytes(UTF_8));
            }
        }
        // Skipping the escaping entry doesn't count as an error.
        assertFalse(extract(zip).getIsError());
        byte[] in = Files.readAllBytes(new File(tmp.getRoot(), "out/dir/in.txt").toPath());
        assertEquals("dir/in.txt".repeat(5000), new String(in, UTF_8));
        // The sibling's path shares the text prefix .../out with the target, so this passes only
        // if containment is judged beyond that shared prefix.
        assertFalse(new File(tmp.getRoot(), "out2").exists());
    }

    @Test
    public void missingOrNonZipFileIsError() throws Exception {
        // A missing file still lets the extractor finish, with the error flag set.
        assertTrue(extract(new File(tmp.getRoot(), "none.zip")).getIsError());
        File text = tmp.newFile("text.zip");
        Files.write(text.toPath(), "not a zip".getBytes(UTF_8));
        assertTrue(extract(text).getIsError());
    }
}

/*
 * Robolectric tests that write small zip archives into a temporary folder and run
 * ZipHelpers.extract on them. Ordinary entries must come out as files and folders with their text
 * intact, and an entry whose name climbs out of the target must make extract return false without
 * writing anything outside it. One test also round-trips a date through DateHelpers and checks
 * that text it cannot parse gives null.
 */
package net.elnolor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ZipHelpersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Arguments come in name, text pairs, so their count must be even; a null text gives an entry
     * with no bytes, as used here for the folder entry ending in a slash.
     */
    private File zip(String... namesAndTexts) throws IOException {
        File file = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                if (namesAndTexts[i + 1] != null) {
                    out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void extractWritesFilesAndFoldersOfTheArchive() throws IOException {
        File to = tmp.newFolder();
        File archive = zip("pages/", null, "pages/p1.xml", "<page/>", "manifest.xml", "<issue/>");

        assertTrue(ZipHelpers.extract(archive.getPath(), to.getPath()));

        assertEquals("<page/>", new String(Files.readAllBytes(new File(to, "pages/p1.xml").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(to, "manifest.xml").isFile());
    }

    @Test
    public void extractRefusesAnEntryOutsideTheTarget() throws IOException {
        File to = tmp.newFolder();
        File archive = zip("../evil.txt", "x");

        assertFalse(ZipHelpers.extract(archive.getPath(), to.getPath()));
        // The parent folder is checked as well, since that is where ../evil.txt would land; a
        // false return alone would not show that nothing was written.
        assertFalse(new File(to.getParentFile(), "evil.txt").exists());
    }

    @Test
    public void dateParsingFallsBackToNullOnBadText() {
        // The round trip holds only if dateToString writes the same year-month-day form that
        // dateFromString reads.
        assertEquals("2024-05-01", DateHelpers.dateToString(DateHelpers.dateFromString("2024-05-01")));
        assertEquals(null, DateHelpers.dateFromString("May 1st"));
    }
}

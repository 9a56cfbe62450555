/*
 * Robolectric tests of FileHelpers: copying a folder must report failure when one of its files
 * cannot be written into the target, and firstFolderName and getRelativePath must still give
 * usable answers for paths with no folder between them.
 */
package net.elnolor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileHelpersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copyingAFolderFailsWhenOneOfItsFilesCantBeCopied() throws IOException {
        File from = tmp.newFolder("from");
        new File(from, "a.txt").createNewFile();
        new File(from, "b.txt").createNewFile();
        File to = tmp.newFolder("to");
        // A directory already standing under the name b.txt in the target keeps b.txt from being
        // copied as a file there, so copy has to return false.
        new File(to, "b.txt").mkdir();

        assertFalse(FileHelpers.copy(from.getPath(), to.getPath()));
    }

    @Test
    public void pathsWithoutAFolderBetweenThemStillResolve() throws IOException {
        assertEquals("pages", FileHelpers.firstFolderName("pages/p1.xml"));
        assertEquals("manifest.xml", FileHelpers.firstFolderName("manifest.xml"));

        File home = tmp.newFolder("stories", "news");
        // Only where the returned relative path resolves is checked, through canonical files, so
        // any spelling of it that leads back to the same folder passes.
        assertEquals(home.getCanonicalFile(), new File(home, FileHelpers.getRelativePath(home, home)).getCanonicalFile());
        File parent = home.getParentFile();
        assertEquals(parent.getCanonicalFile(), new File(home, FileHelpers.getRelativePath(home, parent)).getCanonicalFile());
    }
}

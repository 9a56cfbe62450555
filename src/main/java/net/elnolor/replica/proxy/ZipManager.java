/*
 * Unpacks a zip file into a directory in two passes: the first opens the file only to count its
 * entries, and the second streams each entry out and reports percent done to the HttpGetFile after
 * every entry. A terminated flag, set through terminate, stops the loop before the next entry and
 * makes extract delete the whole target directory. Nothing resets the flag, so later extract calls
 * on the same instance stop at once and delete their directory too.
 */
package net.elnolor.replica.proxy;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipManager {
    static final int BUFFER_CHUNK = 4096;
    /**
     * Atomic because terminate may be called from a thread other than the one extracting.
     */
    AtomicBoolean terminated = new AtomicBoolean(false);
    private Logger logger = LoggerFactory.getLogger(S.log.utils);

    /**
     * Extract specified Zip-file to specified directory.
     * <p>
     * First open file and get number of entries. Second stage just extract
     * entries.
     *
     * @param zip         - Zip-file
     * @param dir         - Directory where files must be extracted.
     * @param httpGetFile - Receives the extraction progress.
     * @return File extraction result. True if success otherwise false.
     */
    public boolean extract(String zip, String dir, HttpGetFile httpGetFile) {
        ZipInputStream zipInputStream = null;
        // Any exception from counting, opening or writing lands in the catch below and turns the
        // result false.
        boolean result = true;
        try {
            int numberOfEntities = getNumberOfEntity(zip);
            zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
            extract(zipInputStream, dir, numberOfEntities, httpGetFile);
        } catch (Exception e) {
            logger.error(String.format("Extract file '%s' to the dir '%s' error.", zip, dir), e);
            result = false;
        } finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    logger.error(String.format("Extract file '%s' to the dir '%s' error.", zip, dir), e);
                }
            }
            // Runs even after an error, so a terminated extraction does not leave partial files
            // behind.
            if (terminated.get()) {
                FileHelpers.delete(dir);
            }
        }

        return result;
    }

    /**
     * Uses its own stream, closed in the finally, because a ZipInputStream cannot be rewound for
     * the second pass.
     */
    private int getNumberOfEntity(String zip) throws IOException {
        int units = 0;
        ZipInputStream units_zipinputstream = null;
        try {
            units_zipinputstream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
            for (ZipEntry zipentry = units_zipinputstream.getNextEntry(); zipentry != null;
                 zipentry = units_zipinputstream.getNextEntry()) {
                units++;
            }
        } finally {
            if (units_zipinputstream != null) {
                units_zipinputstream.close();
            }
        }
        return units;
    }

    private void extract(ZipInputStream zipinputstream, String dir, int units, HttpGetFile httpGetFile) throws IOException {
        ZipEntry zipentry;
        byte[] buffer = new byte[BUFFER_CHUNK];
        // A float starting at 1, so the division is not integer division and the last entry
        // reports 100; e.g. with 4 entries the reports are 25, 50, 75 and 100.
        float i = 1;
        for (zipentry = zipinputstream.getNextEntry(); zipentry != null && !terminated.get();
             zipentry = zipinputstream.getNextEntry()) {
            String zipentryname = zipentry.getName();
            // Skipped entries still count toward progress. For other file entries, missing parent
            // folders are created first, since an entry may come before, or without, its directory
            // entry.
            if (!isInsideDir(dir, dir + File.separator + zipentryname)) {
                logger.warn(String.format("Skip zip entry '%s' outside the dir '%s'.", zipentryname, dir));
            } else if (!zipentryname.endsWith(File.separator)) {
                (new File(dir + File.separator + zipentryname)).getParentFile().mkdirs();
                String entryFileName = dir + File.separator + zipentryname;
                // Write to a temp file first, then rename it into place.
                FileOutputStream fileoutputstream = new FileOutputStream(entryFileName + ".tmp");
                try {
                    int n;
                    // read returns -1 at the end of the current entry, not at the end of the
                    // archive.
                    while ((n = zipinputstream.read(buffer, 0, buffer.length)) > -1) {
                        fileoutputstream.write(buffer, 0, n);
                    }
                } finally {
                    fileoutputstream.close();
                }
                FileHelpers.rename(entryFileName + ".tmp", entryFileName);
            } else {
                // Directory entries end with the separator, which is cut off before the folder is
                // created.
                new File(dir + File.separator + zipentryname.substring(0, zipentryname.length() - 1)).mkdirs();
            }
            httpGetFile.onProgress(i / units * 100f, true);
            i++;
            zipinputstream.closeEntry();
        }

    }

    // Rejects entry paths such as "../x" that resolve outside the target dir.
    private static boolean isInsideDir(String dir, String path) throws IOException {
        String base = new File(dir).getCanonicalPath() + File.separator;
        String target = new File(path).getCanonicalPath() + File.separator;
        return target.startsWith(base);
    }

    public void terminate() {
        terminated.set(true);
    }
}

/*
 * Unpacks zip archives into a directory. The String overload opens the file, delegates to the
 * stream overload, and turns any exception into a logged false. The stream overload writes entries
 * in order, creating folders as needed.
 */
package net.elnolor.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipHelpers {
	
	final static int BUFFER_CHUNK = 4096;

	private static Logger logger = LoggerFactory.getLogger(S.log.utils);
	
	/**
	 * Returns true only if every entry was written. On failure, files that were already extracted
	 * stay on disk.
	 */
	public static boolean extract(String from, String to) {
		boolean result = true;
		ZipInputStream input = null;
		try {
	        File f = new File(from);
	        logger.info("extracting {}, length={}", from, f.length());
			input = new ZipInputStream(new BufferedInputStream(new FileInputStream(from)));
			int count = extract(input, to);
			logger.info("extracted  {}, files count={}", from, count);
		} catch (Exception e) {
			logger.error(String.format("Extract file '%s' to the dir '%s' error.", from, to), e);
			result = false;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					logger.error(String.format("Extract file '%s' to the dir '%s' error.", from, to), e);
				}
			}
		}
		return result;
	}
	
	public static int extract(ZipInputStream stream, String to) throws IOException{
    	int files = 0;
        byte[] buf = new byte[BUFFER_CHUNK];
        // Canonical paths resolve ".." and links, so the containment check below compares real
        // locations.
        String basePath = new File(to).getCanonicalPath();
        ZipEntry zipentry = stream.getNextEntry();
        while(zipentry != null) {    
            String zipentryname = zipentry.getName();
            // reject entries that would resolve outside the target directory
            String entryPath = new File(to + File.separator + zipentryname).getCanonicalPath();
            // For basePath "/d", the entry "../x" resolves to "/x" and throws, which stops all
            // later entries. The added separator means "/d2/x" does not pass as inside "/d".
            if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
                throw new IOException("Zip entry is outside of the target dir: " + zipentryname);
            }
            // Names ending in "/" are directory entries. They create the folder and are not
            // counted.
            if(!zipentryname.endsWith("/")) {
	            // Creates the parent folders first, because a file entry may come before, or
	            // without, its directory entry.
	            new File(new File(to + File.separator + zipentryname).getParent()).mkdirs();
	            FileOutputStream fileoutputstream = new FileOutputStream(to + File.separator + zipentryname);             
	            try {
	            int read_bytes = 0;
	            // read returns -1 at the end of the current entry, not the end of the archive.
	            while((read_bytes = stream.read(buf, 0, buf.length)) > -1) {               
	                fileoutputstream.write(buf, 0, read_bytes);
	            } 
	            } finally {
	            fileoutputstream.close();
	            }
	            files++;
            } else {
            	new File(to + File.separator + zipentryname.substring(0, zipentryname.length() - 1)).mkdirs();
            }
            // Ends this entry so that getNextEntry can move on to the next one, and null ends the
            // loop.
            stream.closeEntry();
            zipentry = stream.getNextEntry();
        } 
        return files;
	}
}

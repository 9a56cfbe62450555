/*
 * Static helpers over java.io.File for checking, creating, listing, searching, copying, renaming
 * and deleting files and directories, plus whole-file text read and write. Most methods catch
 * their failures, log them and return a default such as false, an empty string or an empty list.
 * The delete helpers rename their target to a unique name before removing it. getRelativePath
 * builds a relative path by comparing the canonical ancestor chains of two files, starting from
 * the root.
 */
package net.elnolor.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileHelpers {
    private static Logger logger = LoggerFactory.getLogger(S.log.utils);


    public static boolean exists(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * A null Uri gives false; otherwise only the Uri's path component is checked on the local file
     * system.
     */
    public static boolean exists(Uri uri) {
        return uri != null && exists(uri.getPath());
    }

    /**
     * mkdirs also creates missing parents; its boolean result is ignored, so a failure goes
     * unreported.
     */
    public static void createDirectories(String filePath) {
        File file = new File(filePath);
        file.mkdirs();
    }


    /**
     * Creates the file only when it is absent, leaving an existing file untouched; if
     * createNewFile throws, the error is logged rather than rethrown.
     */
    public static void createFile(String path) {
        try {
            File file = new File(path);
            if (!file.exists())
                file.createNewFile();
        } catch (IOException e) {
            logger.error("Error creating file", e.getMessage());
        }
    }


    /**
     * Does nothing when the path does not exist. A directory is first renamed to its path with the
     * current millis appended, then emptied and removed under that new name, so once the rename
     * succeeds the original name no longer refers to it.
     */
    public static void delete(String path)
    {
        File file = new File(path);
        if (file.exists())
        {
            if (file.isDirectory()) {
                File newF = new File(file.getAbsolutePath()+System.currentTimeMillis());
                file.renameTo(newF);
                deleteDirectory(newF);
                logger.debug("deleted dir  {}", file.getAbsolutePath());
            } else {
                deleteFile(file);
            }
        }
    }

    /**
     * Applies the same rename-then-delete scheme to a single file. The result only reflects
     * deleting the renamed path, so if renameTo fails that path does not exist and false is
     * returned.
     */
    public static boolean deleteFile(File file)
    {
        String absoluteFilePath = file.getAbsolutePath();
        File toDelete = new File(absoluteFilePath+System.currentTimeMillis());
        file.renameTo(toDelete);
        boolean result = toDelete.delete();
        logger.debug("deleted file {}", absoluteFilePath);
        return result;
    }


    /**
     * Deletes depth-first, children before their directory, because File.delete cannot remove a
     * non-empty directory. A null listing skips straight to deleting the directory itself.
     */
    private static void deleteDirectory(File directory)
    {
        File[] list = directory.listFiles();
        if (list != null)
        for (File file :list)
        {
            if (file.isDirectory())
                deleteDirectory(file);
            else
                file.delete();
        }
        directory.delete();
    }


    /**
     * Returns bare names, not full paths; a missing or unlistable path yields an empty list rather
     * than null.
     */
    public static List<String> contents(String path)
    {
        String[] contents = (new File(path)).list();
        return contents == null ? Collections.<String>emptyList() : Arrays.asList(contents);
    }

    /**
     * Sorts names in descending lexicographic order, e.g. "b", "a2", "a10", because '2' sorts
     * after '1'.
     */
    public static List<String> contentsReverseOrder(String path) {
        String[] contents = (new File(path)).list();
        if (contents == null)
            return Collections.emptyList();
        Arrays.sort(contents, Collections.reverseOrder());
        return Arrays.asList(contents);
    }

    /**
     * Newest first: the comparator swaps its arguments, so a file modified later sorts earlier.
     */
    public static List<File> contentsLastModifiedReverseOrder(File dir) {
        File[] contents = dir.listFiles();
        if (contents == null)
            return Collections.emptyList();
        Arrays.sort(contents, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                return Long.valueOf(file2.lastModified()).compareTo((Long.valueOf(file1.lastModified())));
            }
        });
        return Arrays.asList(contents);
    }

    /**
     * Skips any entry whose name ends in ".journal"; the filter sees bare names, not paths.
     */
    public static List<String> contentsNotJournal(final String path)
    {
        String[] contents = (new File(path)).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return !filename.endsWith(".journal");
            }
        });
        return contents == null ? Collections.<String>emptyList() : Arrays.asList(contents);
    }

    /**
     * Searches depth-first, testing each entry's name before descending into it, and returns the
     * first matching path, formed by joining rootDir and entry names with the separator; "" means
     * nothing matched. The visiting order is whatever File.list gives, so when names repeat, which
     * match wins is not fixed.
     */
    public static String find(String rootDir, String fileToFind)
    {
        List<String> rootDirItems = FileHelpers.contents(rootDir);
        for (String rootDirItem : rootDirItems) {
            String path = rootDir + File.separator + rootDirItem;
            if (rootDirItem.equals(fileToFind)) {
                return path;
            }
            if (new File(path).isDirectory()) {
                String filePath = find(path,  fileToFind);
                // The empty string is the recursive call's not-found signal, so only a non-empty
                // result ends the scan.
                if (!TextUtils.isEmpty(filePath)) {
                    return filePath;
                }
            }
        }
        return "";
    }



    /**
     * Overwrites any existing file. Errors are logged, not thrown, so the caller cannot tell
     * whether the data was written.
     */
    public static void writeUtf8(String path, String data)
    {
        OutputStream output = null;
        try {
            output = new BufferedOutputStream(new FileOutputStream(new File(path)));
            output.write(data.getBytes(S.ENCODING_UTF8));
        } catch (Exception ex) {
            logger.error("WriteUtf8", ex);
        } finally {
            // Closing the buffered stream flushes it, so the bytes only reach the file at this
            // close.
            if (output != null)
                try {
                    output.close();
                } catch (Exception ex) {
                    logger.error("close stream", ex);
                }
        }
    }



    public static String readUtf8(String   path)
    {
        return readUtf8(new File(path));
    }


    /**
     * Reads the whole file into one buffer sized from file.length() and decodes it in a single
     * step; returns "" on any error.
     */
    public static String readUtf8(File file)
    {
        String ret = "";
        InputStream inp = null;
        try {
            // The length is cast to int, so the buffer only matches the file when its size fits in
            // an int.
            int len = (int)file.length();
            byte[] buf = new byte[len];
            inp = new BufferedInputStream(new FileInputStream(file));
            int total = 0;
            // read may return fewer bytes than requested, so this loops until the buffer is full
            // or the stream ends. If the stream ends early, the unread tail stays as zero bytes
            // and is still decoded.
            while (total < len) {
                int result = inp.read(buf, total, len - total);
                if (result == -1) {
                    break;
                }
                total += result;
            }
            ret = new String(buf, S.ENCODING_UTF8);
        } catch (Exception ex) {
            logger.error("ReadUtf8", ex);
        } finally {
            if (inp != null)
                try {
                    inp.close();
                } catch (Exception ex) {
                    logger.error("close stream", ex);
                }
        }
        return ret;
    }



    /**
     * Recursively copies a file or directory tree and returns false if any file fails to copy or
     * any directory cannot be listed, while still copying the remaining entries.
     */
    public static boolean copy(String fromPath, String toPath)
    {
        logger.debug("copy from '{}' to '{}'", fromPath, toPath);
        File fromFile = new File(fromPath);
        File toFile = new File(toPath);
        if (fromFile.isDirectory()) {
            // Uses mkdir, not mkdirs, so the parent of toPath must already exist.
            if (!toFile.exists())
                toFile.mkdir();
            // list() returns null if the directory cannot be read.
            String files[] = fromFile.list();
            if (files == null)
                return false;
            boolean copied = true;
            for (String file : files) {
                // Once any child fails, copied stays false, but the loop goes on so the other
                // entries are still copied.
                if (!copy(fromPath + File.separator + file, toPath+ File.separator + file))
                    copied = false;
            }
            return copied;
        } else {
            InputStream in = null;
            OutputStream out = null;
            try
            {
                in = new BufferedInputStream(new FileInputStream(fromPath));
                out = new BufferedOutputStream(new FileOutputStream(toPath));
                // Copies in 4 KB chunks, so memory use stays fixed whatever the file size.
                byte[] buf = new byte[4096];
                for (;;) {
                    int len = in.read(buf);
                    if (len == -1)
                        break;
                    out.write(buf, 0, len);
                }
            } catch (Exception ex) {
                logger.error("Copy", ex);
                return false;
            } finally {
                // The output is closed first so its buffer is flushed; close errors are logged and
                // do not change the returned result.
                if (out != null)
                    try {
                        out.close();
                    } catch (Exception ex) {
                        logger.error("close stream", ex);
                    }
                if (in != null)
                    try {
                        in.close();
                    } catch (Exception ex) {
                        logger.error("close stream", ex);
                    }
            }
        }
        return true;
    }



    /**
     * Returns the text before the first '/', or the whole path where it has no '/'.
     */
    public static String firstFolderName(String relativePath)
    {
        // For "a/b/c" this gives "a"; a path starting with '/' gives ""; null or empty input is
        // returned as is.
        return (!TextUtils.isEmpty(relativePath) && relativePath.indexOf('/') >= 0)
            ? relativePath.substring(0, relativePath.indexOf('/', 0))
            : relativePath;
    }


    /**
     * Returns the name of the folder holding path: an existing file "/a/b/c.txt" gives "b", and an
     * existing directory "/a/b" also gives "b". A path that exists as neither gives "", and null
     * or empty input is returned unchanged.
     */
    public static String lastFolderName(String path)
    {
        if (!TextUtils.isEmpty(path)) {
            String folder = getFolderFromPath(path);
            if (TextUtils.isEmpty(folder))
                path = folder;
            else
                path = folder.substring(folder.lastIndexOf('/') + 1);
        }
        return path;
    }



    /**
     * Only an existing regular file yields its bare name; any other input, including a directory
     * or a missing path, is returned unchanged.
     */
    static String fileNameFromPath(String fpath) {
        File file = new File(fpath);
        if (file.isDirectory() || !file.isFile())
            return fpath;
        return file.getName();
    }

    /**
     * An existing directory is returned as given. For an existing file, the file name and the
     * trailing separator are cut from its absolute path, e.g. c.txt in /a/b gives "/a/b". A
     * missing path gives "".
     */
    public static String getFolderFromPath(String fpath)
    {
        File file = new File(fpath);
        if (file.isDirectory()) {
            return fpath;
        } else if (file.isFile()) {
            String filename = file.getName();
            String filepath = file.getAbsolutePath();
            String pathwithoutname = filepath.substring(0, filepath.length()
                    - filename.length());
            if (pathwithoutname.endsWith(File.separator)) {
                pathwithoutname = pathwithoutname.substring(0,
                        pathwithoutname.length() - 1);
            }
            return pathwithoutname;
        } else
            return "";
    }

    /**
     * Deletes depth-first like deleteDirectory, but in place under the original names, with no
     * rename first.
     */
    public static void deleteRecursive(File fileOrDirectory)
    {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        fileOrDirectory.delete();
    }




    /**
     * Walks from the canonical file up to the root, so index 0 holds the file's own name and the
     * last element holds the root's name ("" for "/"). Returns null if canonicalisation fails.
     */
    private static List getPathList(File f) {
        List<String> l = new ArrayList<String>();
        try {
            File r = f.getCanonicalFile();
            while (r != null) {
                l.add(r.getName());
                r = r.getParentFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
            l = null;
        }
        return l;
    }
    /**
     * Both lists run from leaf to root, so indexing from their ends compares them root first.
     */
    private static String matchPathLists(List r, List f) {
        int i;
        int j;
        String s = "";
        // start at the beginning of the lists
        // iterate while both lists are equal
        i = r.size() - 1;
        j = f.size() - 1;

        // first eliminate common root
        while ((i >= 0) && (j >= 0) && (r.get(i).equals(f.get(j)))) {
            i--;
            j--;
        }

        // for each remaining level in the home path, add a ..
        for (; i >= 0; i--) {
            s += ".." + File.separator;
        }

        // for each level in the file path, add the path
        for (; j >= 1; j--) {
            s += f.get(j) + File.separator;
        }

        // file name, or "." where the file is the home folder or one of its parents
        s += j >= 0 ? f.get(j) : ".";
        return s;
    }

    /**
     * Builds a path from home to f out of their canonical ancestor lists, treating home as a
     * directory.
     */
    public static String getRelativePath(File home, File f) {
        List homelist = getPathList(home);
        List filelist = getPathList(f);
        String s = matchPathLists(homelist, filelist);
        return s;
    }


    /**
     * Returns false when either argument is null or the source is missing; otherwise returns the
     * result of File.renameTo.
     */
    public static boolean rename(String oldFile, String newFile)
    {
        if ((oldFile != null) && (newFile != null))
        {
            File oldF = new File(oldFile);
            if (!oldF.exists())
                return false;
            return oldF.renameTo(new File(newFile));
        }
        return false;
    }

}

package com.foxit.gsdk.utils;

import com.foxit.gsdk.PDFException;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for the Foxit PDF SDK's FileHandler (com.foxit.gsdk.utils), which no registry serves:
 * an open, read-only PDF file.
 */
public class FileHandler {
    private final RandomAccessFile file;

    private FileHandler(RandomAccessFile file) {
        this.file = file;
    }

    /** Opens the file for reading; the mode is not looked at, as the stand-in only reads. */
    public static FileHandler create(String path, int mode) throws PDFException {
        try {
            return new FileHandler(new RandomAccessFile(path, "r"));
        } catch (IOException e) {
            throw new PDFException("Cannot open " + path, e);
        }
    }

    /** The stand-in's own: the whole file, for PDFDocument.open. */
    public byte[] readAll() throws PDFException {
        try {
            byte[] bytes = new byte[(int) file.length()];
            file.seek(0);
            file.readFully(bytes);
            return bytes;
        } catch (IOException e) {
            throw new PDFException("Cannot read the file", e);
        }
    }

    public void release() throws PDFException {
        try {
            file.close();
        } catch (IOException e) {
            throw new PDFException("Cannot close the file", e);
        }
    }
}

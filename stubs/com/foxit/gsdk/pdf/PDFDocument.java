package com.foxit.gsdk.pdf;

import com.foxit.gsdk.PDFException;
import com.foxit.gsdk.utils.FileHandler;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Foxit PDF SDK's PDFDocument (com.foxit.gsdk.pdf), which no registry serves. It
 * is no PDF parser: it only finds each page's size, taking page i's from the i-th /MediaBox in the
 * file.
 */
public class PDFDocument {
    private static final String NUMBER = "\\s*(-?[0-9.]+)";
    private static final Pattern MEDIA_BOX =
            Pattern.compile("/MediaBox\\s*\\[" + NUMBER + NUMBER + NUMBER + NUMBER + "\\s*\\]");

    private final String text;

    private PDFDocument(String text) {
        this.text = text;
    }

    /** Reads the whole file; one that does not begin with %PDF- is refused. No password is checked. */
    public static PDFDocument open(FileHandler file, byte[] password) throws PDFException {
        String text = new String(file.readAll(), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new PDFException("Not a PDF file");
        }
        return new PDFDocument(text);
    }

    public PDFPage getPage(int index) throws PDFException {
        Matcher m = MEDIA_BOX.matcher(text);
        for (int i = 0; i <= index; i++) {
            if (!m.find()) {
                throw new PDFException("No MediaBox for page " + index);
            }
        }
        try {
            return new PDFPage(Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2)),
                    Float.parseFloat(m.group(3)), Float.parseFloat(m.group(4)));
        } catch (NumberFormatException e) {
            throw new PDFException("Bad MediaBox for page " + index, e);
        }
    }

    public void closePage(PDFPage page) {
    }

    public void close() {
    }
}

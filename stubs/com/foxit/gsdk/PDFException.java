package com.foxit.gsdk;

/**
 * Stand-in for the Foxit PDF SDK's PDFException (com.foxit.gsdk), which no registry serves: the
 * checked error of the stand-in renderer's calls.
 */
public class PDFException extends Exception {
    public PDFException(String message) {
        super(message);
    }

    public PDFException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.foxit.gsdk;

/**
 * Stand-in for the Foxit PDF SDK's PDFLibrary (com.foxit.gsdk), which no registry serves. The
 * stand-in renderer needs no native memory pool, so there is nothing to set up or free. It grants
 * no licence: unlock always refuses.
 */
public class PDFLibrary {
    private static final PDFLibrary instance = new PDFLibrary();

    public static PDFLibrary getInstance() {
        return instance;
    }

    public void initialize(int memorySize, boolean scalable) throws PDFException {
    }

    public void unlock(String licenseId, String unlockCode) throws PDFException {
        throw new PDFException("unlock refused: the stand-in grants no licence");
    }

    public void destroy() {
    }
}

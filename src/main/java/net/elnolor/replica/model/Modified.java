/*
 * Copies one XML element's method, file, url and product attributes and its text into fields. Key
 * builds an equality key from method, file and product. getValueAsLong parses the text as a
 * timestamp and returns epoch milliseconds.
 */
package net.elnolor.replica.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.w3c.dom.Element;

public class Modified {

    public static final String GET_ABOUT_IMAGE = "getAboutImage";
    public static final String GET_NOTIFICATION_IMAGE = "getNotificationImage";
    public static final String GET_STYLE_SHEET_ARCHIVE = "getStylesheetArchive";
    public static final String GET_INTERSTITIAL_ADS = "getInterstitialAds";
    public static final String GET_ABOUT_STORY_IMAGE = "getAboutStoryImage";

    public static final String STYLESHEETS_ZIP = "stylesheets.zip";
    public static final String TOOLBAR_ZIP = "toolbar.zip";
    public static final String SELECTION_DIALOG_ZIP = "selectionDialog.zip";
    public static final String SUBSCRIPTION_GOOGLE = "subscriptionGoogle.zip";
    public static final String SUBSCRIPTION_AMAZON = "subscriptionAmazon.zip";
    public static final String EMPTY_STR = "";

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance; the pattern
     * expects a numeric offset such as +0000 after the seconds.
     */
    private static final ThreadLocal<SimpleDateFormat> localDateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        }
    };

    public String attrMethod;
    public String attrFile;
    public String attrUrl;
    public String attrProduct;
    public String value;

    public Modified(Element eItem) {
        // getAttribute returns an empty string, not null, for a missing attribute, so the
        // attribute fields below are never null.
        attrMethod = eItem.getAttribute("method");
        attrFile = eItem.getAttribute("file");
        attrUrl = eItem.getAttribute("url");
        attrProduct = eItem.getAttribute("product");
        value = eItem.getTextContent();

        // A stylesheet archive item with neither product nor file gets the default file name, so
        // its Key matches one built with STYLESHEETS_ZIP.
        if (GET_STYLE_SHEET_ARCHIVE.equals(attrMethod) && attrProduct.isEmpty() && attrFile.isEmpty()) {
            attrFile = STYLESHEETS_ZIP;
        }
    }

    public static class Key {
        public String attrMethod;
        public String attrFile;
        public String attrProduct;

        public Key(Modified modified) {
            this(modified.attrMethod, modified.attrFile, modified.attrProduct);
        }

        /**
         * A null file or product becomes an empty string, so null and empty compare equal;
         * attrMethod must not be null, because equals and hashCode call methods on it.
         */
        public Key(String attrMethod, String attrFile, String attrProduct) {
            this.attrMethod = attrMethod;
            this.attrFile = attrFile == null ? EMPTY_STR : attrFile;
            this.attrProduct = attrProduct == null ? EMPTY_STR : attrProduct;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key)) return false;

            Key key = (Key) o;

            if (attrFile != null ? !attrFile.equals(key.attrFile) : key.attrFile != null) return false;
            if (!attrMethod.equals(key.attrMethod)) return false;
            if (attrProduct != null ? !attrProduct.equals(key.attrProduct) : key.attrProduct != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = attrMethod.hashCode();
            result = 31 * result + (attrFile != null ? attrFile.hashCode() : 0);
            result = 31 * result + (attrProduct != null ? attrProduct.hashCode() : 0);
            return result;
        }
    }

    /**
     * Throws ParseException when the text does not match yyyy-MM-dd'T'HH:mm:ssZ; the result is in
     * epoch milliseconds.
     */
    public long getValueAsLong() throws ParseException {
        return localDateFormat.get().parse(value).getTime();
    }

    /**
     * True only when the url attribute is present and not empty.
     */
    public boolean hasUrl() {
        return attrUrl.length() > 0;
    }
}

/*
 * Captures the attributes of an htmlInsert element (file, preview, position, section, page,
 * content type and chunk) as plain strings, with getContentType supplying a default type.
 */
package net.elnolor.replica.model;

import android.text.TextUtils;

import org.w3c.dom.Element;

public class SHtmlInsert {

    public static final String TAG_NAME = "htmlInsert";

    public static final String ATTR_FILE = "file";
    public static final String ATTR_SECTION = "section";
    public static final String POSITION_BEFORE = "before";
    public static final String POSITION_AFTER = "after";

    public String section;
    public String position;
    public String page;
    public String file;
    public String preview;
    public String contentType;
    public String chunk;

    public SHtmlInsert(Element eItem) {

        // DOM getAttribute returns an empty string for an attribute the element lacks, so absent
        // values show up as empty rather than null.
        file = eItem.getAttribute(ATTR_FILE);
        preview = eItem.getAttribute("preview");
        position = eItem.getAttribute("position");
        section = eItem.getAttribute(ATTR_SECTION);
        page = eItem.getAttribute("page");
        contentType = eItem.getAttribute("contentType");
        chunk = eItem.getAttribute("chunk");
    }

    @Override
    public String toString() {
        return String.format("[HtmlInsert - %s - %s - %s]", section, page, position);
    }

    public String getContentType() {
        // Falls back to "htmlinsert" when contentType is null or empty, so callers always get a
        // non-empty type.
        return TextUtils.isEmpty(contentType) ? "htmlinsert" : contentType;
    }
}

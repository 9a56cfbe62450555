/*
 * Identifies a style sheet by publication name, issue date and section name, either copied from a
 * page's key or set to fixed sentinel names for the global style sheet. Equality and hashing cover
 * all three fields, so a key can serve as a map key.
 */
package net.elnolor.replica.model;

import java.util.Date;

public class StyleSheetKey {

    /**
     * Sentinel names used only by the global key; isGlobal compares against them.
     */
    private static final String GlobalPublicationName = "GlobalPublicationName";
    private static final String GlobalSectionName = "GlobalSectionName";

    public String pubName;
    public Date   issDate;
    public String sectionName;

    private StyleSheetKey() {}

    /**
     * The global key leaves issDate null, which equals and hashCode treat as a value of its own.
     */
    public static StyleSheetKey createGlobalStyleSheetKey() {
        StyleSheetKey key = new StyleSheetKey();
        key.pubName = GlobalPublicationName;
        key.sectionName = GlobalSectionName;
        return key;
    }

    public StyleSheetKey(PageKey pageKey) {
        this.pubName = pageKey.getIssueKey().getPubName();
        this.issDate = pageKey.getIssueKey().getIssDate();
        this.sectionName = pageKey.getSectionName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StyleSheetKey)) return false;

        StyleSheetKey that = (StyleSheetKey) o;

        if (issDate != null ? !issDate.equals(that.issDate) : that.issDate != null) return false;
        if (!pubName.equals(that.pubName)) return false;
        if (!sectionName.equals(that.sectionName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = pubName.hashCode();
        result = 31 * result + (issDate != null ? issDate.hashCode() : 0);
        result = 31 * result + sectionName.hashCode();
        return result;
    }

    /**
     * Ignores issDate, so a page-derived key whose names match both sentinels also counts as
     * global.
     */
    public boolean isGlobal() {
        return GlobalPublicationName.equals(pubName) && GlobalSectionName.equals(sectionName);
    }

    @Override
    public String toString() {
        return "[" + pubName + "/" + sectionName + "]";
    }
}

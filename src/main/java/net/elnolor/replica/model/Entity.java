/*
 * Describes one item of an issue, such as a page or an ad insert, with its type, file paths and
 * readiness, plus an optional map of extra attributes. Static helpers build and recognise ad ids,
 * whose prefix carries the ad kind.
 */
package net.elnolor.replica.model;

import java.util.HashMap;

public class Entity {

    private static final String SYMBOL_UNDERSCORE = "_";

	public int index;
	public int typeIndex;
	public String id;
    public String type;
    public String subType;

	public String path;
	public String previewPath;
	public String chunk;

    public boolean ready;

    /**
     * Created on the first setAttr, so an entity with no attributes holds no map and getAttr
     * returns null.
     */
    private HashMap<String,String> attributes;

    public Entity(String id, String type, String subType) {
        this.id = id;
        this.type = type;
        this.subType = subType;
    }

    public String getAttr(String name) {
        return attributes == null ? null : attributes.get(name);
    }

    public void setAttr(String name, String value) {
        if (attributes == null) attributes = new HashMap<>();
        attributes.put(name, value);

    }

    /**
     * Tests the id's prefix, whereas the instance isItAd tests the type field.
     */
    public static boolean isItAd(String id) {
        return id != null && (id.startsWith("htmlInsert") || id.startsWith("interstitialAds"));
    }

    /**
     * Builds ids of the form htmlInsert_<ID>_<page id>, which isItAd(String) recognises by their
     * prefix.
     */
    public static String createHtmlInsertId(SPage page, String ID) {
        return "htmlInsert" + SYMBOL_UNDERSCORE + ID + SYMBOL_UNDERSCORE + page.id;
    }

    /**
     * Builds interstitialAds_<page id>, so each page has exactly one such id.
     */
    public static String createInterstitialAdId(SPage page) {
        return "interstitialAds" + SYMBOL_UNDERSCORE + page.id;
    }

    public boolean isItHTMLInsert() {
        return "htmlInsert".equals(type);
    }

    public boolean isItPage() {
        return "page".equals(type);
    }

    public boolean isItInterstitialAd() {
        return "interstitialAds".equals(type);
    }

    public boolean isItAd() {
        return "interstitialAds".equals(type) || "htmlInsert".equals(type);
    }

    @Override
    public String toString() {
        return "Entity{" +
                "index=" + index +
                ", typeIndex=" + typeIndex +
                ", id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", subType='" + subType + '\'' +
                ", path='" + path + '\'' +
                ", previewPath='" + previewPath + '\'' +
                ", ready=" + ready +
                ", attributes=" + attributes +
                '}';
    }
}

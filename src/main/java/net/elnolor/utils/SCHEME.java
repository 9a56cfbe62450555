/*
 * Maps URL schemes to enum constants. A static table keyed by each lowercase scheme name backs
 * valueOfByUrl, and theSame compares one Uri's scheme while ignoring case.
 */
package net.elnolor.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.util.TreeMap;

public enum SCHEME {
	EMPTY(""),
	FILE("file"),
	ADRENALIN("adrenalin"),
	HTTP("http"),
	HTTPS("https"),
	YOUTUBE("youtube"),
	BRIGHTCOVE("brightcove"),
	WIBBITZ("wibbitz"),
	AMAZON("amzn"),
	MARKET("market"),
	MAILTO("mailto"),
	LOCALYTICS("localytics");
	
	private final String name;
	private static TreeMap<String, SCHEME> table = new TreeMap<String, SCHEME>();
	
	private SCHEME(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public boolean theSame(Uri current) {
		// A null Uri, or one with no scheme, gives false.
		return current != null && name.equalsIgnoreCase(current.getScheme());
	}
	
	static {
		for (SCHEME scheme : values())
			table.put(scheme.getName(), scheme);
	}
	
	public static SCHEME valueOfByUrl(String url) {
		if (url == null)
			return EMPTY;
		Uri uri = Uri.parse(url);
		if (TextUtils.isEmpty(uri.getScheme()))
			return HTTP;
		else 		
			return table.containsKey(uri.getScheme().toLowerCase()) ? table.get(uri.getScheme().toLowerCase()) : SCHEME.EMPTY;
	}
}

package net.elnolor.utils;

import android.content.Context;

import java.util.HashMap;

/**
 * Util class to save and consume resources through application.<br>
 * 
 */
public enum Resource {
	SPLASH("drawable", "splash", true),
	ZONES("raw", "zones", false),
	RANDOM("raw", "random", false);

	private final String defType;
	private final String name;
	private final boolean required;
	/**
	 * Each constant has its own map, which only ever holds that constant as a key; it works as a
	 * one-entry cache of the looked-up identifier.
	 */
	private final HashMap<Resource, Integer> values = new HashMap<Resource, Integer>(4);

	private Resource(String defType, String name, boolean required) {
		this.defType = defType;
		this.name = name;
		this.required = required;
	}

	/**
	 * Get identifier of specified resource if it exists.
	 *
	 * @param context
	 *            - application context.
	 * @return resource identifier or null if resource does not exist.
	 */
	public Integer getIdentifier(Context context) {
		Integer result;
		if (values.containsKey(this)) {
			result = values.get(this);
		} else {
			// getIdentifier returns 0 when no such resource exists in the app package.
			int id = context.getResources().getIdentifier(name, defType, context.getPackageName());

			// Only a required resource (SPLASH) throws on a miss; the throw comes before caching,
			// so a later call looks it up again and throws again.
			if (required && id == 0)
				throw new RuntimeException(this.toString() + " resource is required");

			// A miss on an optional resource is cached as null, so later calls return null without
			// a new lookup.
			result = id == 0 ? null : id;
			values.put(this, result);
		}
		return result;
	}

	/**
	 * Is specified resource exists?
	 *
	 * @param context
	 *            - application context.
	 * @return true if resource exists, otherwise false.
	 */
	public boolean resExists(Context context) {
		return getIdentifier(context) != null;
	}
}

package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' HitBuilders (com.google.android.gms.analytics), which no registry
 * serves: builds a hit's parameter map.
 */
public class HitBuilders {
    public static class ScreenViewBuilder {
        private final Map<String, String> params = new HashMap<>();

        public ScreenViewBuilder() {
            params.put("&t", "screenview");
        }

        public ScreenViewBuilder set(String name, String value) {
            params.put(name, value);
            return this;
        }

        public ScreenViewBuilder setAll(Map<String, String> values) {
            params.putAll(values);
            return this;
        }

        public ScreenViewBuilder setCustomDimension(int index, String value) {
            return set("&cd" + index, value);
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }
}

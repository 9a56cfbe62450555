package net.elnolor;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The device's geocoding backend, which Robolectric leaves out (its Geocoder answers only what a
 * test sets on that one instance): every Geocoder answers the addresses a test puts at a place.
 * Registered in robolectric.properties.
 */
@Implements(Geocoder.class)
public class ShadowDeviceGeocoder {
    /**
     * Keyed by the coordinates as text, e.g. 52.5 and 13.4 give "52.5,13.4". The map is static, so
     * every Geocoder shares it until reset.
     */
    private static final Map<String, List<Address>> places = new HashMap<>();

    public static void putAddresses(double latitude, double longitude, List<Address> addresses) {
        // Replaces any list already at that place. A lookup matches only the exact same doubles.
        places.put(latitude + "," + longitude, addresses);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> addresses = places.getOrDefault(latitude + "," + longitude, new ArrayList<Address>());
        // An unknown place gives an empty list. Otherwise the result is a view of the stored list,
        // cut to maxResults: e.g. 3 addresses with maxResults 1 give the first.
        return addresses.subList(0, Math.min(maxResults, addresses.size()));
    }

    @Resetter
    public static void reset() {
        places.clear();
    }
}
